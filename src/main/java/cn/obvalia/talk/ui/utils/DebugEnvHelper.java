/*
 * Switches the app between a production (1) and a test (2) server environment through a hidden
 * gesture. More than ten taps on the installed view, each within two seconds of the previous one,
 * open a picker. Choosing an entry stores the environment in the default shared preferences,
 * pushes it and the local server override into ApiHelper through applyEnv, and restarts the app
 * into LandingActivity after a delay. applyEnv can also be called on its own to load the stored
 * settings.
 */
package cn.obvalia.talk.ui.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.widget.XCEditSheet;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.app.landing.ui.LandingActivity;

import java.util.ArrayList;

public class DebugEnvHelper {
    private final Activity activity;
    private int clickCount = 0;
    /**
     * Bound to the thread that constructs the helper; it schedules the delayed restart.
     */
    private final Handler handler = new Handler();

    public DebugEnvHelper(Activity activity) {
        this.activity = activity;
    }

    private final Runnable clearCountRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("DebugHelper", "cleared");
            clickCount = 0;
        }
    };

    /**
     * Defaults to 1, the production entry, when nothing has been saved.
     */
    private static int getCurrentEnv(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt("key_current_env", 1);
    }

    public static void applyEnv(Context context) {
        ApiHelper.localServer = PreferenceManager.getDefaultSharedPreferences(context).getString("key_local_server", null);
        ApiHelper.setEnv(getCurrentEnv(context));
    }

    public void installEnvSwitcher(View view) {
        Log.d("DebugHelper", "installEnvSwitcher" + view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                handleEnvViewClick(view);
            }
        });
    }

    private void handleEnvViewClick(View view) {
        Log.d("DebugHelper", "handleEnvViewClick");
        // Taps 1 to 10 each push the reset two seconds further back. The eleventh tap shows the
        // picker without rescheduling, so the reset still pending from the tenth tap later sets
        // the count back to 0.
        clickCount++;
        if (clickCount > 10) {
            showEnvPicker();
        } else {
            view.removeCallbacks(clearCountRunnable);
            view.postDelayed(clearCountRunnable, 2000);
        }
    }

    private void showEnvPicker() {
        String title = "";
        title += envName(getCurrentEnv(activity));

        ArrayList<XCEditSheet.Item> choices = new ArrayList<>();
        String productionName = envName(1);
        String testName = envName(2);
        choices.add(new XCEditSheet.Item(1, productionName));
        choices.add(new XCEditSheet.Item(2, testName));

        XCEditSheet.showSheet(activity, title, choices, new XCEditSheet.OnEditItemSelectedListener() {
            @Override
            public void onEditItemSelected(int curID) {
                if (curID == 1) {
                    switchEnvAndRestart(1);
                } else if (curID == 2) {
                    switchEnvAndRestart(2);
                }
            }
        });
    }

    @SuppressLint("ApplySharedPref")
    private void saveEnv(int env) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // commit writes synchronously, so the value is stored before the delayed restart.
        sp.edit().putInt("key_current_env", env).commit();
    }

    private void switchEnvAndRestart(int env) {
        String toastMessage = "";
        if (env == 1) {
            toastMessage += envName(env) + "环境, 即将重新启动";
        } else if (env == 2) {
            toastMessage += envName(env) + "环境, 即将重新启动";
        }

        ToastUtil.showLong(toastMessage);
        saveEnv(env);
        applyEnv(activity);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DisplayUtil.restartApp(activity, LandingActivity.class, 1500);
            }
        }, 3000);
    }

    /**
     * Any value other than 1 or 2 is named "unknown", including a stray stored value shown in the
     * picker title.
     */
    private String envName(int env) {
        if (env == 2) {
            return "test";
        }
        if (env == 1) {
            return "production";
        }
        return "unknown";
    }
}
