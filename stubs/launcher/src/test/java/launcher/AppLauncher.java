/*
 * Stand-in for the device (stubs/launcher): runs the app from its launcher under Robolectric, the
 * host's part and no more. The app's own Application runs as the tests run it (TestApplication,
 * which starts the backend and push stand-in, stubs/server, on 127.0.0.1 and points the app's
 * environment switch at it). It builds the manifest's MAIN/LAUNCHER activity, lets its messages
 * and timers run, follows each activity a screen starts (handing a finished screen's result back
 * to the one that asked for it), and prints which screen is showing and its visible text. Where
 * a screen waits for the user, it types and clicks: login on the landing page with the phone and
 * password of an account on the stand-in, then each of the main tabs, then a registered route.
 *
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 *      [-Dlauncher.phone=13800000001 -Dlauncher.password=lily1234 -Dlauncher.route=/app/setting]
 */
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.cydevex.route.Router;

import com.alvevel.reading.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final long WAIT_MS = 20000;
    private static int toastsShown;
    private static Dialog dialogShown;

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);

        Activity splash = start(launch);
        IntentForResult next = follow(splash);
        Activity landing = start(next.intent);

        // The user taps login; the login screen answers the landing page with its result.
        landing.findViewById(R.id.loginButton).performClick();
        IntentForResult loginIntent = follow(landing);
        Activity login = start(loginIntent.intent);
        ((EditText) login.findViewById(R.id.etPhoneNumber))
                .setText(System.getProperty("launcher.phone", "13800000001"));
        ((EditText) login.findViewById(R.id.etPassword))
                .setText(System.getProperty("launcher.password", "lily1234"));
        login.findViewById(R.id.bnLogin).performClick();
        runUntil(login::isFinishing);
        show(login);
        if (!login.isFinishing()) {
            throw new AssertionError("login refused");
        }
        shadowOf(landing).receiveResult(loginIntent.intent, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
        Activity main = start(follow(landing).intent);

        // Each tab as the user opens it by a tap on its indicator; a tap that opens a screen
        // instead shows that screen.
        TabActivity tabs = (TabActivity) main;
        for (int i = 0; i < tabs.getTabWidget().getTabCount(); i++) {
            View tab = tabs.getTabWidget().getChildTabViewAt(i);
            View target = tab.findViewById(R.id.vgTab);
            System.out.println("-- tap tab " + i);
            (target != null && target.hasOnClickListeners() ? target : tab).performClick();
            settle();
            IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
            if (opened != null) {
                System.out.println("-> " + opened.intent);
                start(opened.intent);
            } else {
                System.out.println("-- tab " + tabs.getTabHost().getCurrentTabTag() + ": "
                        + tabs.getCurrentActivity().getClass().getName());
                show(main);
            }
        }

        String route = System.getProperty("launcher.route", "/app/setting");
        System.out.println("-- route " + route + ": " + Router.getInstance().open(main, route));
        start(follow(main).intent);
    }

    /** Builds the screen an intent names, lets it settle, and prints it. */
    private static Activity start(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (intent.getComponent() == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        }
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        show(activity);
        return activity;
    }

    /** The next activity the screen (or the app) starts, waiting for it with a deadline. */
    private static IntentForResult follow(Activity from) throws Exception {
        IntentForResult[] next = new IntentForResult[1];
        runUntil(() -> (next[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
        if (next[0] == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no screen");
        }
        System.out.println("-> " + next[0].intent);
        return next[0];
    }

    /** Runs the main looper and its timers until the condition holds or the deadline passes. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Lets network answers arrive and timers run for a while (two seconds of wall time). */
    private static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        runUntil(() -> System.currentTimeMillis() >= end);
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != dialogShown && dialog.isShowing() && dialog.getWindow() != null) {
            dialogShown = dialog;
            text.append("   [dialog]\n");
            collect(dialog.getWindow().getDecorView(), text);
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            text.append("   [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.print(text);
    }

    /** The visible TextViews' text (an empty field shows its hint in brackets). */
    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            if (text.length() > 0) {
                out.append("   ").append(text).append('\n');
            } else if (view instanceof EditText && tv.getHint() != null) {
                out.append("   [").append(tv.getHint()).append("]\n");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
