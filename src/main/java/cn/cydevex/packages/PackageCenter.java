/*
 * Coordinates package updates as a process-wide singleton. init records the context and config
 * source. The first getInstance creates the root and tmp directories, subscribes to EventBus and
 * network changes, and builds the store, loader and manager from those values, so init must come
 * first. checkUpdate fetches the package list; when the success event arrives, the list is queued
 * and handled one package at a time, redownloading packages that are not up to date and skipping
 * the rest. When the queue empties, the manager syncs against the fetched list, and its finish
 * event calls the FinishCallback.
 */
package cn.cydevex.packages;

import android.content.Context;
import android.support.annotation.MainThread;
import android.text.TextUtils;

import cn.cydevex.EnumValue;
import cn.cydevex.data.list.QueryList;
import cn.cydevex.net.NetworkMonitor;
import cn.cydevex.net.NetworkUtils;
import cn.cydevex.util.PathManager;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class PackageCenter implements NetworkMonitor.NetworkListener{
    private static volatile PackageCenter instance;
    private static Context appContext;
    private static QueryList<PackageInfo2> configSource;

    private ConfigLoader configLoader;
    /**
     * Packages still to check; while busy is true, the head is the one being downloaded.
     */
    private List<PackageInfo2> pendingPackages = new ArrayList<>();
    private PackageManager2 packageManager;
    private ConfigStore configStore;

    public static String ITEMS_KEY = "items";
    public static String TMP_DIR = "tmp";
    /**
     * Set while a redownload is in flight. It blocks new checks and stops processNext from
     * starting a second download.
     */
    private boolean busy = false;
    private FinishCallback callback;
    public enum ConfigEvent {
        kFetchConfigsSucc,
        kFetchConfigsFail,
        kFinishDownloadTask,
        kFinishShrinkTask
    }

    /**
     * Set by loadRootDir from both init and the constructor; every path helper builds on it.
     */
    public static String rootDir;
    private PackageCenter() {
        // 初始化path
        loadRootDir();
        String rootPath = PackageCenter.getRootDir();
        File root = new File(rootPath);
        if (!root.exists()) {
            root.mkdirs();
        }

        String tmpDir = getTmpDir();
        File tmp = new File(tmpDir);
        if (!tmp.exists()) {
            tmp.mkdirs();
        }

        EventBus.getDefault().register(this);
        NetworkMonitor.register(this);
        configStore = ConfigStore.getInstance();
        configLoader = ConfigLoader.create(configSource);
        packageManager = PackageManager2.create(configStore, appContext);

    }

    public static void init(Context context, QueryList<PackageInfo2> configers){
        appContext = context.getApplicationContext();
        configSource = configers;
        loadRootDir();
    }
    public static PackageCenter getInstance() {
        if (instance == null) {
            synchronized (PackageCenter.class) {
                if (instance == null) {
                    instance = new PackageCenter();
                }
            }
        }
        return instance;
    }

    private static void loadRootDir(){
        String sdPath = PathManager.getInstance().getPrimaryDir();
        if (TextUtils.isEmpty(sdPath)){
            sdPath = PathManager.getInstance().getFallbackDir();
        }
        // The word package is appended directly to the directory path, with no separator added
        // here.
        String rootDir = sdPath + "package";
        PackageCenter.rootDir = rootDir;

    }

    private void enqueuePackages(List<PackageInfo2> packageInfos) {
        // An empty list still goes through processNext, which then runs the final sync.
        if (packageInfos.size() == 0) {
            processNext();
            return;
        }
        pendingPackages.addAll(packageInfos);
        processNext();
    }

    private void processNext() {
        if (busy) return;
        if (pendingPackages.size() > 0) {
            PackageInfo2 ruleInfo = pendingPackages.get(0);
            // A package counts as current only if the store has a record with the same version and
            // its install dir exists on disk. Otherwise it is redownloaded, and the queue waits
            // for kFinishDownloadTask.
            if (!isUpToDate(ruleInfo, configStore.getPackage(ruleInfo.getInstallDir()))) {
                busy = true;
                packageManager.redownload(pendingPackages.get(0));
            } else {
                pendingPackages.remove(0);
                processNext();
            }
        } else {
            finishIfDone();
        }
    }

    private void finishIfDone() {
        // Sync runs only when nothing is downloading and the queue is empty, and it prunes against
        // the loader's full list rather than the queue.
        if (!busy && pendingPackages.size() == 0){
            packageManager.sync(configLoader.getPackages());
        }
    }

    public void checkUpdate(boolean force){
        if (busy)
            return;
        // Without force, fetches happen only on Wi-Fi; while a download is running, checks are
        // skipped entirely.
        if (force || NetworkUtils.isWifiConnected(appContext)) {
            configLoader.fetch();
        }
    }

    @MainThread
    private void onConfigsFetched(){
        enqueuePackages(configLoader.getPackages());
    }

    private boolean isUpToDate(PackageInfo2 remote, PackageInfo2 local) {
        if (local == null) return false;
        String localPath = PackageCenter.getRootPath(remote.getInstallDir());
        File file = new File(localPath);
        return remote.getVersion() == local.getVersion() && file.exists();
    }

    public static String getRootDir() {
        return rootDir;
    }

    public static String getTmpDir() {
        return getTmpDirPath() + File.separator;
    }

    public static String getTmpDirPath() {
        return getRootDir() + File.separator + TMP_DIR;
    }

    /**
     * Uses the last segment of the install dir: "/a/b" gives the tmp dir followed by "b.zip", and
     * getTmpPackagePath gives the same without ".zip".
     */
    public static String getZipPath(PackageInfo2 info) {
        int index = info.getInstallDir().lastIndexOf("/");
        String name = info.getInstallDir().substring(index + 1);
        return getTmpDir() + name + ".zip";
    }

    /**
     * Plain concatenation, so install dirs like "/a/b" carry the separator that joins them to the
     * root.
     */
    public static String getRootPath(String url) {
        return getRootDir() + url;
    }

    public static String getTmpPackagePath(PackageInfo2 info) {
        int index = info.getInstallDir().lastIndexOf("/");
        String name = info.getInstallDir().substring(index + 1);
        return getTmpDir() + name;
    }

    /**
     * The page the package with this id opens with, as the URL a web view loads: index.html of
     * its installdir, "/" + id under the root.
     */
    public static String getPackageDir(String id) {
        return toFileUrl(File.separator + id + File.separator + "index.html");
    }

    /** The file of a package's page (its URL from getPackageDir). */
    public static String getIndexPath(String packageDir) {
        return trimQuery(packageDir);
    }

    public static String trimQuery(String rawPath) {
        String path = rawPath.replace("file:///", File.separator);
        int index = path.indexOf("?");
        if (index < 0) {
            return path;
        }
        return path.substring(0, index);
    }

    public static String toFileUrl(String rawPath) {
        // URLDecoder turns %xx escapes and '+' into characters, so the returned URL is decoded,
        // not percent-encoded.
        return URLDecoder.decode("file://" + getRootDir() + rawPath);
    }


    @MainThread
    public void onEventMainThread(EnumValue ev){
        if (ev.getType() == ConfigEvent.kFetchConfigsSucc){
            onConfigsFetched();
        }else if (ev.getType() == ConfigEvent.kFinishDownloadTask){
            // A download ended, whether it succeeded or not: the head leaves the queue and the
            // next package is checked.
            busy = false;
            pendingPackages.remove(0);
            processNext();
        }else if (ev.getType() == ConfigEvent.kFinishShrinkTask){
            // Sync finished; this is the normal end of an update run.
            busy = false;
            if (callback != null)
                callback.onFinish();
        }else if (ev.getType() == ConfigEvent.kFetchConfigsFail){
            // A failed fetch ends the run at once, with no download or sync.
            if (callback != null)
                callback.onFinish();
        }
    }


    public interface FinishCallback{
        void onFinish();
    }
    public void setCallback(FinishCallback callback){
        this.callback = callback;
    }

    public void setFinishCallback(FinishCallback callback){
        setCallback(callback);
    }

    public void clearCallback(){
        this.callback = null;
    }

    @Override
    public void onNetworkChange(boolean connected, int networkType, int networkSubtype) {
        // Any connectivity change triggers a check, which goes ahead only on Wi-Fi.
        checkUpdate(false);
    }


}
