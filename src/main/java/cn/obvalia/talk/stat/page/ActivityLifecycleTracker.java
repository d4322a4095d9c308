/*
 * Receives every activity lifecycle and memory-trim callback of the app, forwarding each
 * activity's class name to PageTracker and keeping a session timestamp. The app is marked
 * backgrounded when the UI is hidden, or when an activity stops with the screen off, and the
 * wall-clock time is noted then. The first resume after that compares the elapsed time against 30
 * seconds. Past that limit, it takes a new timestamp from LogReporter2 for sessionStartTime, which
 * StatReporter attaches to page reports.
 */
package cn.obvalia.talk.stat.page;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;

import cn.cydevex.util.log.LogReporter2;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * volatile so that the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile ActivityLifecycleTracker instance;

    /**
     * Read directly by StatReporter; set at creation and again each time a new session starts.
     */
    public static long sessionStartTime;

    private ActivityLifecycleTracker() {
    }

    /**
     * Wall-clock millis of the last background mark; 0 until the first one.
     */
    private long backgroundTime;

    public static ActivityLifecycleTracker getInstance(Application app) {
        if (instance == null) {
            synchronized (ActivityLifecycleTracker.class) {
                if (instance == null) {
                    sessionStartTime = LogReporter2.nextTimestamp();
                    instance = new ActivityLifecycleTracker();

                    // Callbacks are registered only on the creating call; if that call passes
                    // null, later calls with an Application still return an unregistered tracker.
                    if (app != null) {
                        app.registerActivityLifecycleCallbacks(instance);
                        app.registerComponentCallbacks(instance);
                    }
                }
            }
        }

        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        PageTracker.getInstance().onPageCreated(activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        PageTracker.getInstance().onPageStarted(activity.getClass().getName());
    }

    /**
     * Guards each background/foreground switch so it is handled once, even when both
     * onActivityStopped and onTrimMemory report the same hide.
     */
    private boolean inBackground;

    @Override
    public void onActivityResumed(Activity activity) {
        PageTracker.getInstance().onPageResumed(activity.getClass().getName());

        if (isNullActivity(activity)) {
            return;
        }

        // Only the first resume after a background mark touches the session.
        if (inBackground) {
            inBackground = false;
            updateSession(inBackground);
        }
    }

    /**
     * 如果超过30秒钟才返回到前台，则认为session发生了变化
     */
    private void updateSession(boolean background) {
        if (background) {
            backgroundTime = System.currentTimeMillis();
        } else {
            long curTime = System.currentTimeMillis();
            // E.g. backgrounded at 100000 ms and resumed at 125000 ms keeps the session (25000 <
            // 30000); resumed at 131000 ms starts a new one.
            if (curTime - backgroundTime >= 30 * 1000) {
                sessionStartTime = LogReporter2.nextTimestamp();
            }
        }
    }

    /**
     * 判断手机是否锁屏或黑屏
     */
    private boolean isScreenOn(Context context) {
        // A failed query counts as screen on, so onActivityStopped then leaves the background mark
        // to onTrimMemory.
        boolean screenOn = true;
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = powerManager.isScreenOn();
        } catch (Exception e) {
            screenOn = true;
        }
        return screenOn;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PageTracker.getInstance().onPagePaused(activity.getClass().getName());
    }

    /**
     * 屏幕熄灭时在这里标记进入后台，否则由onTrimMemory(TRIM_MEMORY_UI_HIDDEN)标记
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (!isScreenOn(activity.getApplicationContext()) && !inBackground) {
            inBackground = true;
            updateSession(inBackground);
        }

        PageTracker.getInstance().onPageStopped(activity.getClass().getName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onTrimMemory(int level) {
        switch (level) {
            // The only level that changes state; all others fall through to break.
            case TRIM_MEMORY_UI_HIDDEN:
                // 程序在后台并且地屏幕被隐藏
                if (!inBackground) {
                    inBackground = true;
                    updateSession(inBackground);
                }
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
            case TRIM_MEMORY_COMPLETE:
            case TRIM_MEMORY_MODERATE:
            case TRIM_MEMORY_BACKGROUND:
            default:
                break;
        }
    }

    private boolean isNullActivity(Activity activity) {
        if (activity == null) {
            return true;
        }

        return false;
    }

}
