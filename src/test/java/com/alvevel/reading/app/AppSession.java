package com.alvevel.reading.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.AccountManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * A test's session with the app (as AppStartTest does it): a visitor at the start, screens
 * opened through it closed at the end, a login through the app's own account API, and waits on
 * the stand-in's answers with a deadline. Use as {@code @Rule public final AppSession app = new AppSession();}.
 */
public class AppSession extends ExternalResource {

    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Override
    protected void before() {
        visitor();
    }

    @Override
    protected void after() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        screens.clear();
        visitor();
    }

    private static void visitor() {
        ((AccountManagerImpl) AccountManager.getCurrent()).setSession(true, 0, null, null);
    }

    /** Logs in with a seed user's phone and password, as LoginActivity does; returns the uid. */
    public long logIn(String phone, String password) throws InterruptedException {
        AtomicReference<String> outcome = new AtomicReference<>();
        AccountManager.getCurrent().getApi().requestLogin("86", phone, password, 1,
                (ok, code, msg) -> outcome.set(ok ? "ok" : "failed: " + msg));
        waitFor(() -> outcome.get() != null);
        assertTrue(outcome.get(), "ok".equals(outcome.get()));
        return AccountManager.getCurrent().getUid();
    }

    public <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        screens.add(screen);
        return screen.setup().get();
    }

    /** The back key on an open screen: it is closed and destroyed. */
    public void close(Activity screen) {
        for (ActivityController<?> opened : screens) {
            if (opened.get() == screen) {
                opened.close();
                screens.remove(opened);
                return;
            }
        }
    }

    /** A plain screen to start others from, as a route or launch method is called from one. */
    public Activity host() {
        return open(Activity.class, null);
    }

    /** Opens the screen the given one started last (a route, a launch method, a tap). */
    public Activity openNext(Activity from) throws ClassNotFoundException {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no screen was started", next != null);
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    public static boolean shown(Activity activity, String text) {
        return shown(activity.getWindow().getDecorView(), text);
    }

    public static boolean shown(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Taps the shown view with the text as a user would: the nearest view up from it that
     * listens for clicks, or its row in a list.
     */
    public static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // a view showing just the text before one that only contains it
        found.sort(java.util.Comparator.comparing((View v) -> !(v instanceof android.widget.TextView
                && text.contentEquals(((android.widget.TextView) v).getText().toString()))));
        for (View view : found) {
            if (!view.isShown()) {
                continue;
            }
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    v.performClick();
                    return;
                }
                if (v.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) v.getParent();
                    int position = list.getPositionForView(v);
                    list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    return;
                }
            }
        }
        throw new AssertionError("nothing shown to tap: " + text);
    }

    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** The first view of the type on the screen (an overlay, a sheet), or null. */
    public static <T extends View> T find(Activity activity, Class<T> type) {
        java.util.ArrayDeque<View> views = new java.util.ArrayDeque<>();
        views.add(activity.getWindow().getDecorView());
        while (!views.isEmpty()) {
            View view = views.poll();
            if (type.isInstance(view)) {
                return type.cast(view);
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds; answers come from the stand-in's threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
