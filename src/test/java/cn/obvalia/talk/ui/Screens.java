package cn.obvalia.talk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.AccountManagerImpl;
import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.app.AppSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The user's side of the talk screens, as AppStartTest does it: opens the screens the app starts,
 * hands a finished screen's result back to the one that started it, logs in through the app's
 * own account API and waits on the stand-in's answers with a deadline. A rule: each test begins
 * with no session, and its screens close with it.
 */
public class Screens extends ExternalResource {

    private final List<ActivityController<?>> opened = new ArrayList<>();
    private final Map<Activity, Activity> openers = new HashMap<>();
    private final Map<Activity, Intent> intents = new HashMap<>();

    @Override
    protected void before() {
        logOut();
    }

    /** The screens end with the test, as with the app's process, so none hears a later test's events. */
    @Override
    protected void after() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).close();
        }
        logOut();
    }

    /** No session: a visitor (the account manager outlives each test). */
    public static void logOut() {
        ((AccountManagerImpl) AccountManager.getCurrent()).setSession(true, 0, null, null);
    }

    public <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        opened.add(screen);
        T activity = screen.setup().get();
        intents.put(activity, intent);
        return activity;
    }

    /** A plain screen to start routes from, as any of the app's screens does. */
    public Activity host() {
        return open(Activity.class, null);
    }

    /** Waits for the next screen the app starts, checks it is the expected one and opens it. */
    public <T extends Activity> T follow(Activity from, Class<T> type) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = open(type, intent);
        openers.put(screen, from);
        return screen;
    }

    /** Waits until the screen finishes and hands its result to the screen that started it. */
    public void back(Activity screen) throws InterruptedException {
        waitFor(screen::isFinishing);
        Activity opener = openers.get(screen);
        shadowOf(opener).receiveResult(intents.get(screen), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        idle();
    }

    /** The home key: every screen goes to the background. */
    public void home() {
        for (ActivityController<?> screen : opened) {
            screen.pause().stop();
        }
        idle();
    }

    /** Logs in through the app's account API, as LoginActivity does with what the user typed. */
    public static void logIn(String phone, String password) throws InterruptedException {
        Object[] result = new Object[1];
        AppComponents.getAccountApi().requestLogin("86", phone, password, 1,
                (ok, errCode, errMsg) -> result[0] = ok);
        waitFor(() -> result[0] != null);
        assertEquals(true, result[0]);
    }

    public static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    public static void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertNotNull(view);
        assertTrue(view.performClick());
        idle();
    }

    /** Taps the shown text: the click goes to the view (or the nearest parent) that takes clicks. */
    public static void tap(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                tap(view);
                return;
            }
        }
        throw new AssertionError("not shown: " + text);
    }

    /** The view's own click, or its list's item click for a row. */
    public static void tap(View view) {
        View target = view;
        while (!target.hasOnClickListeners()) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                assertTrue(list.performItemClick(target, position, list.getItemIdAtPosition(position)));
                idle();
                return;
            }
            assertTrue("nothing takes the tap", target.getParent() instanceof View);
            target = (View) target.getParent();
        }
        assertTrue(target.performClick());
        idle();
    }

    public static boolean shown(Activity screen, String text) {
        return AppSession.shown(screen, text);
    }

    public static boolean shown(View root, String text) {
        return AppSession.shown(root, text);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; answers come from the stand-in's threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        AppSession.waitFor(condition);
    }
}
