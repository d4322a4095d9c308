/*
 * Checks for a new app version and compares it with the cached previous result to decide whether
 * to show an update dialog, set a settings badge or do nothing. It then updates through a store
 * app, the app store or a direct APK download. The singleton registers itself as the version
 * callback, and a confirmed dialog leads to update. A direct download reports progress and
 * completion through the handler, which draws a progress notification and then installs the APK
 * only if its signatures match the installed app. The badge flag lives in shared preferences, and
 * each change to it posts an event on the default EventBus.
 */
package cn.obvalia.talk.ui.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.widget.RemoteViews;

import cn.cydevex.EnumValue;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetworkClient;
import cn.cydevex.net.ProgressTask;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.VersionChecker;

import com.alvevel.reading.R;
import com.alvevel.reading.app.MainActivity;

import java.io.File;
import java.util.Arrays;

public class AppUpdater implements ProgressTask.ProgressListener, HttpTask.OnTaskFinishListener, SDAlertDlg.AlertDlgListener, VersionChecker.VersionCallback {

    public enum UpdateEvent {
        kAppUpdateStatus
    }

    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    notificationManager.cancel(1436421068);
                    installApk();
                    break;
                }
                case 2: {
                    int totalSize = msg.arg1;
                    int currentLength = msg.arg2;
                    // Progress is drawn only while the download is incomplete; message 1 later
                    // cancels the notification under the same id.
                    if (currentLength < totalSize) {
                        // The notification is built once and reused, so later updates only change
                        // the shared RemoteViews.
                        if (notification == null) {
                            notification = new Notification();
                            notification.icon = TalkApplication.getInstance().getAppIcon();
                            notification.contentView = remoteViews;
                            notification.tickerText = TalkApplication.getInstance().getApplicationContext().getResources().getString(R.string.app_name);
                        }
                        String text = Formatter.formatFileSize(TalkApplication.getInstance(), currentLength) +
                                "/" + Formatter.formatShortFileSize(TalkApplication.getInstance(), totalSize);
                        remoteViews.setTextViewText(R.id.tvProgress, text);
                        remoteViews.setProgressBar(R.id.pBar, totalSize, currentLength, false);
                        notificationManager.notify(1436421068, notification);
                    }
                }
            }
        }
    };
    @SuppressLint("StaticFieldLeak")
    private static AppUpdater instance;
    private final NotificationManager notificationManager;
    private final RemoteViews remoteViews;
    private final VersionChecker versionChecker;
    /**
     * Non-null from startDownload until onTaskFinish; isDownloading reports exactly this.
     */
    private ProgressTask downloadTask;
    private Notification notification;

    private AppUpdater() {
        versionChecker = VersionChecker.getInstance();
        notificationManager = (NotificationManager) TalkApplication.getInstance().getApplicationContext().
                getSystemService(Context.NOTIFICATION_SERVICE);
        remoteViews = new RemoteViews(TalkApplication.getInstance().getPackageName(), R.layout.notify_download_update_apk);
        remoteViews.setImageViewResource(R.id.ivNotifyIcon, TalkApplication.getInstance().getAppIcon());
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized AppUpdater getInstance() {
        if (instance == null) {
            instance = new AppUpdater();
        }
        return instance;
    }

    public boolean hasBadge() {
        return isBadgeShown();
    }

    private static void installApk() {
        File apkFile = new File(getApkPath());
        // A file that fails the check is deleted, and installation is not started.
        if (!isSignedLikeInstalledApp(apkFile)) {
            apkFile.delete();
            ToastUtil.show("安装包校验失败");
            return;
        }
        DisplayUtil.installApk(TalkApplication.getInstance(), apkFile);
    }

    /**
     * Accepts the archive only if it parses, carries at least one signature, declares this app's
     * package name, and has a signature array equal to the installed app's. Arrays.equals compares
     * element by element, so order and count must match.
     */
    private static boolean isSignedLikeInstalledApp(File apkFile) {
        Context context = TalkApplication.getInstance();
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * No separator is inserted, so the directory path must already end with one; every download
     * uses the same per-package file name.
     */
    private static String getApkPath() {
        String path = AppComponents.getPathManager().getDirPath();
        String fileName = TalkApplication.getInstance().getPackageName() + ".apk";
        return path + fileName;
    }

    /**
     * 注册,开始检测更新
     */
    public void register() {
        // Results arrive later through onCheckFinished.
        versionChecker.checkVersion();
        versionChecker.setCallback(this);
    }

    /**
     * 检查是否在下载中
     *
     * @return true, 下载中 false，其他
     */
    public boolean isDownloading() {
        return downloadTask != null;
    }

    /**
     * 从指定的url下载安装包
     *
     * @param url 安装包下载地址
     */
    public void startDownload(String url) {
        String v8Path = getApkPath();
        NetworkClient client = AppComponents.getNetworkClient();
        downloadTask = new ProgressTask(url, client, v8Path, null, false, false, this);
        downloadTask.setProgressListener(this);
        downloadTask.execute();
        ToastUtil.show("");
    }

    /**
     * 显示更新界面
     */
    public void showUpdateDialog(Activity activity, VersionChecker.VersionInfo info, SDAlertDlg.AlertDlgListener listener) {
        if (null != activity) {
            SDAlertDlg.showDlg("Version " + info.title, info.details, activity, listener);
        }
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        // Cleared first, so isDownloading is false whether the download succeeded or failed.
        downloadTask = null;
        if (task.result.success != false) {
            ToastUtil.show("下载完成请安装");
            // Installation is posted to the handler rather than run here, so it happens on the
            // handler's thread.
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.sendToTarget();
        } else {
            ToastUtil.show(task.result.errorMsg());
        }
    }

    public void update(String url) {
        // Routes by priority. The store app's deep link is used when that app is installed at a
        // high enough version. Otherwise the app store page opens on the channel that
        // isDefaultChannel matches. Any other case downloads directly from url.
        if (isQqDownloaderInstalled()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String yybUrl = "tmast://download?pname=com.alvevel.reading&via=ANDORIDYYB.UPDATE.BYHB&oplist=1;2";
            intent.setData(Uri.parse(yybUrl));
            // Needed because the activity is started from the application context, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            TalkApplication.getInstance().getApplicationContext().startActivity(intent);
        } else if (isDefaultChannel()) {
            DisplayUtil.openAppStore(TalkApplication.getInstance(),
                    "");
        } else {
            startDownload(url);
        }
    }

    private VersionChecker.VersionInfo pendingUpdate;

    @Override
    public void onCheckFinished(boolean result, boolean hasNewVersion, VersionChecker.VersionInfo versionInfo, String dialogTitle) {
        if (result && hasNewVersion) {
            // A different title, or the same title with a changed action, takes the new info. The
            // same title and action keeps nothing unless the cached action is "alert", which is
            // shown again on every check. Example: cache {2.0, alertone} and new {2.0, alertone}
            // leave pendingUpdate null, so nothing is shown.
            pendingUpdate = null;
            VersionChecker.VersionInfo cachedVersion = VersionChecker.VersionInfo.loadFromCache();
            if (cachedVersion == null || cachedVersion.title == null || !cachedVersion.title.equals(versionInfo.title)) {
                pendingUpdate = versionInfo;
            } else {
                if (cachedVersion.title.equals(versionInfo.title) && !cachedVersion.action.equals(versionInfo.action)) {
                    pendingUpdate = versionInfo;
                } else if (cachedVersion.action.equals("alert")) {
                    pendingUpdate = cachedVersion;
                }
            }
            if (pendingUpdate != null) {
                // "alert" and "alertone" both show the dialog, and "redone" only sets the badge.
                // Any other action shows nothing but is still cached.
                switch (pendingUpdate.action) {
                    case "alert":
                        showUpdateDialog(MainActivity.launcher.getActivity(), pendingUpdate, this);
                        break;
                    case "alertone":
                        showUpdateDialog(MainActivity.launcher.getActivity(), pendingUpdate, this);
                        break;
                    case "redone":
                        showBadge();
                        break;
                    default:
                }
                // Saving makes this result the baseline that the next check compares against.
                pendingUpdate.saveToCache();
            }
        }
    }

    @Override
    public void onProgress(int totalSize, int currentLength) {
        // Forwarded as a message so that the notification is updated on the handler's thread,
        // whichever thread reports progress.
        Message msg = handler.obtainMessage();
        msg.what = 2;
        msg.arg1 = totalSize;
        msg.arg2 = currentLength;
        msg.sendToTarget();
    }

    @Override
    public void onAlertDlgClosed(boolean confirmed) {
        // pendingUpdate holds the info last chosen by onCheckFinished, so a confirm that comes
        // after a newer check downloads the newer url.
        if (confirmed && pendingUpdate != null) {
            update(pendingUpdate.url);
        }
    }

    private boolean isQqDownloaderInstalled() {
        String manufacturer = Build.MANUFACTURER;
        String manu = manufacturer.toLowerCase();
        // A floor of 0 accepts any installed version; the manufacturer check can raise it.
        int minVersion = 0;
        if (manu.contains("") || manu.contains("vivo")) {
            // 这些厂商的手机需要较新版本的应用宝
            minVersion = 7042130;
        }
        try {
            PackageInfo packageInfo = TalkApplication.getInstance().getApplicationContext().getPackageManager().getPackageInfo("com.tencent.android.qqdownloader", 0);
            // A present but too old store app counts as not installed, so update falls through to
            // the next route.
            if (packageInfo != null && packageInfo.versionCode >= minVersion) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }

    private boolean isDefaultChannel() {
        String emptyChannel = "";
        return emptyChannel.equals(AppComponents.getPrefsManager().getChannel());
    }


    public boolean isBadgeShown() {
        SharedPreferences prefs = AppComponents.getPrefs();
        return prefs.getBoolean("CUMW.SettingBadge", false);
    }

    private void showBadge() {
        SharedPreferences.Editor editor = AppComponents.getPrefs().edit();
        editor.putBoolean("CUMW.SettingBadge", true);
        editor.apply();

        // apply updates the in-memory preferences at once, so a listener that reads isBadgeShown
        // when the event arrives sees the new value.
        EnumValue e = new EnumValue(UpdateEvent.kAppUpdateStatus);
        de.greenrobot.event.EventBus.getDefault().post(e);
    }


    public void clearBadge() {
        AppComponents.getPrefs().edit().putBoolean("CUMW.SettingBadge", false).apply();

        EnumValue e = new EnumValue(UpdateEvent.kAppUpdateStatus);
        de.greenrobot.event.EventBus.getDefault().post(e);
    }
}
