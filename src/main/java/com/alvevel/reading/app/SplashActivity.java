/*
 * Decides where a launch goes, optionally showing a splash screen first. onCreate checks in order:
 * first-visit visitors go to the landing page, signed-in users follow deep links, a launch that
 * only brings the task to the front finishes, and VIP off goes straight to main. Otherwise a
 * channel image or promotion ad shows for three seconds. SplashHandler carries the deferred steps,
 * and adClicked makes navigation wait while the ad's route is open.
 */
package com.alvevel.reading.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.notify.PromotionEntry;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.app.landing.ui.LandingActivity;

import java.lang.ref.WeakReference;

public class SplashActivity extends Activity implements View.OnClickListener  {

    private View rootView;
    private PromotionEntry splashAd;
    /**
     * The handler holds the activity only weakly, so delayed messages do not keep a finished
     * splash alive.
     */
    private final Handler handler = new SplashHandler(this);
    /**
     * Set only when the ad's route opened; it stops MSG_AD_SHOW from navigating and makes onResume
     * navigate instead when the user comes back.
     */
    private boolean adClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TalkApplication.getInstance().onLogin();
        // A visitor who has never entered as one goes to the landing page, except on the youxuepai
        // channel, which shows its own splash below.
        if (AppComponents.getAccountManager().isVisitor()
                && !AppComponents.getPrefs().getBoolean("has_enter_as_visitor", false)
                && !"youxuepai".equals(AppComponents.getPrefsManager().getChannel())) {
            LandingActivity.navigateTo(this);
            finish();
            return;
        }

        Intent intent = getIntent();
        // Only signed-in users follow a launch URI into MainActivity; visitors with a URI fall
        // through to the normal splash.
        if (!AppComponents.getAccountManager().isVisitor() && intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            MainActivity.launcher.openWithUri(this, uri.toString());
            finish();
            return;
        }

        // A launch that only brings an existing task to the front closes this screen so the task's
        // current activity shows.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        // With VIP disabled the splash is skipped entirely.
        if (!AppComponents.getVipInfo().isEnabled()) {
            MainActivity.launcher.open(this);
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);
        TextView tvSkip = (TextView) findViewById(R.id.tvSkip);
        PictureView splashBg = (PictureView) findViewById(R.id.ivSplashBg);
        rootView = findViewById(R.id.rootView);

        splashAd = AppComponents.getPromotionEntry();
        // The youxuepai image only offers Skip, while a loaded ad also opens its route on tap;
        // with neither, navigation is queued at once without a timer.
        if (isYouxuepaiChannel()) {
            tvSkip.setVisibility(View.VISIBLE);
            splashBg.setImageResource(R.drawable.landing_youxuepai);
            tvSkip.setOnClickListener(this);
            ShareReport.reportEvent(this, "Splash_Event", "开屏图片展示");
            handler.sendEmptyMessageDelayed(SplashHandler.MSG_AD_SHOW, 3000);
        } else if (splashAd.ensureLoaded()) {
            tvSkip.setVisibility(View.VISIBLE);
            splashBg.setData(splashAd.getImageResource());
            splashBg.setOnClickListener(this);
            tvSkip.setOnClickListener(this);
            ShareReport.reportEvent(this, "Splash_Event", "开屏图片展示");
            handler.sendEmptyMessageDelayed(SplashHandler.MSG_AD_SHOW, 3000);
        } else {
            handler.sendEmptyMessage(SplashHandler.MSG_INIT_DATA);
        }

        // youxuepai is forced to landscape, tablets let the system choose, and phones are locked
        // to portrait.
        if (isYouxuepaiChannel()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (DisplayUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        applyRootPadding();
    }

    private boolean isYouxuepaiChannel() {
        return "youxuepai".equals(AppComponents.getPrefsManager().getChannel());
    }

    private void applyRootPadding() {
        if (rootView != null && !isYouxuepaiChannel()) {
            if (DisplayUtil.isPortrait(this)) {
                rootView.setPadding(0, 0, 0, 0);
            } else {
                // center a content area with a 1 : 1.6 width-to-height ratio
                int width = (DisplayUtil.getDisplayWidth(this) - (int) (DisplayUtil.getDisplayHeight(this) / 1.6d));
                // A 1920 x 1080 landscape display gives 1920 - (int) (1080 / 1.6) = 1920 - 675 =
                // 1245, so 622 px of padding on each side.
                width = width / 2;
                rootView.setPadding(width, 0, width, 0);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @AutoClick
    @Override
    public void onClick(View view) {
        ClickTracker.reportClick(view);
        switch (view.getId()) {
            case R.id.ivSplashBg:
                // Counts as a click only when the ad has a route and Router.open reports it
                // opened; otherwise the tap does nothing and the timer keeps running.
                if (splashAd != null && !TextUtils.isEmpty(splashAd.getRoute())
                        && Router.getInstance().
                        open(this, splashAd.getRoute())) {
                    adClicked = true;
                    ShareReport.reportEvent(this, "Splash_Event", "开屏图片点击");
                }

                break;
            case R.id.tvSkip:
                ShareReport.reportEvent(this, "Splash_Event", "点击“跳过”");
                // Skip navigates at once instead of waiting for the timer.
                handler.sendEmptyMessage(SplashHandler.MSG_INIT_DATA);
                break;
            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Sent on every focus gain; the stored flag in addShortcut keeps the shortcut from
            // being created more than once.
            handler.sendEmptyMessage(SplashHandler.MSG_ADD_SHORTCUT);
        }
    }

    private void addShortcut() {
        SharedPreferences sp = AppComponents.getPrefsManager().getSharedPreferences();
        if (sp.getBoolean("addShortcut", false)) {
            return;
        }

        String appName = getString(R.string.app_name);
        ApplicationInfo info = TalkApplication.getInstance().getApplicationInfo();
        PackageManager pm = getPackageManager();
        CharSequence appLabel = info.loadLabel(pm);
        // The shortcut is created only when the installed label matches app_name; a mismatch logs
        // both and retries at the next focus gain, since the flag is not yet set.
        if (!appName.equals(appLabel)) {
            Logger.info("appName: " + appName + ", appLabel: " + appLabel);
            return;
        }

        SharedPreferences.Editor editor = sp.edit();
        // The flag is stored before the shortcut is requested, so later focus gains return early.
        editor.putBoolean("addShortcut", true);
        editor.apply();
        Logger.info("addShortcut: " + appName);

        int appIcon = TalkApplication.getInstance().getAppIcon();
        DisplayUtil.createShortcut(this, appIcon, SplashActivity.class, appName);
    }

    private boolean isAdClicked() {
        return adClicked;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from the ad's route continues to the main flow.
        if (adClicked) {
            handler.sendEmptyMessage(SplashHandler.MSG_INIT_DATA);
        }
    }

    static class SplashHandler extends Handler {

        /**
         * Message codes; any value other than MSG_ADD_SHORTCUT and MSG_AD_SHOW falls into the
         * navigate branch.
         */
        static final int MSG_ADD_SHORTCUT = 26;
        static final int MSG_INIT_DATA = 27;
        static final int MSG_AD_SHOW = 28;

        final WeakReference<SplashActivity> activityRef;

        SplashHandler(SplashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final SplashActivity activity = activityRef.get();
            // Drops messages once the activity is collected or destroyed, so a late timer does not
            // start navigation from a dead screen.
            if (null == activity || BaseActivity.isDestroy(activity)) {
                return;
            }

            Logger.info("SplashActivity.message.what = " + msg.what);
            if (MSG_ADD_SHORTCUT == msg.what) {
                activity.addShortcut();
            } else if (MSG_AD_SHOW == msg.what) {
                // If the ad was clicked, onResume sends MSG_INIT_DATA instead.
                if (!activity.isAdClicked()) {
                    activity.handler.sendEmptyMessage(SplashHandler.MSG_INIT_DATA);
                }
            } else{
                // Repeats the first-visit visitor check from onCreate, then always finishes the
                // splash after starting the next screen.
                if (AppComponents.getAccountManager().isVisitor() &&
                        !AppComponents.getPrefs().getBoolean("has_enter_as_visitor", false)){
                    LandingActivity.navigateTo(activity);
                } else {
                    MainActivity.launcher.open(activity);
                }
                activity.finish();
            }
        }
    }
}
