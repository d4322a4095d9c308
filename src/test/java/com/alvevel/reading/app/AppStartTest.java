/*
 * Exercises the app's start: the splash sending a visitor to the landing page, a login through the
 * login screen up to the main tabs, a relaunch that refreshes a saved session and logs out when
 * the password is stale, and a wrong password that keeps the login screen. Each test begins and
 * ends with no session, because the account manager is a singleton kept across tests. Screens
 * opened through open are recorded and closed after the test, newest first. waitFor moves the main
 * looper in 50 ms steps so answers coming back from the server's threads are delivered.
 */
package com.alvevel.reading.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.AccountManagerImpl;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.my.account.LoginActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.ui.CommodityTopicListActivity;
import com.alvevel.reading.app.home.ui.HomeActivity;
import com.alvevel.reading.app.landing.ui.LandingActivity;
import com.alvevel.reading.book.vip.ui.VipBookTopicListActivity;
import com.alvevel.reading.classroom.ui.ClassDiscoverActivity;
import com.alvevel.reading.user.detailpage.ReadUserMeDetailActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** The app's start from its launcher activity, against the stand-in (TestApplication). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Controllers of the screens this test opened, in opening order.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** A new visitor: no session (the account manager outlives each test). */
    @Before
    public void noSession() {
        ((AccountManagerImpl) AccountManager.getCurrent()).setSession(true, 0, null, null);
    }

    /** The screens end with the test, as with the app's process, so none hears a later test's events. */
    @After
    public void closeScreens() {
        // Closed newest first, the reverse of the order they were opened in.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).close();
        }
        // The session is cleared again once the screens have closed, so the next test starts with
        // no session whoever this test logged in.
        noSession();
    }

    /**
     * The controller is recorded before setup, so the screen is still closed if setup throws;
     * setup takes it through create, start and resume.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        screens.add(screen);
        return screen.setup().get();
    }

    @Test
    public void aNewVisitorGoesFromTheSplashToTheLandingPage() {
        Activity splash = open(SplashActivity.class, null);
        // Runs the splash's posted work; with no session it finishes and starts the landing page.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.isFinishing());
        assertEquals(LandingActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginFromTheLandingPageReachesTheMainTabs() throws Exception {
        Activity landing = open(LandingActivity.class, null);
        // The login button starts the login screen for a result, and that same intent opens the
        // login screen so it carries landing's extras.
        landing.findViewById(R.id.loginButton).performClick();
        IntentForResult toLogin = shadowOf(landing).getNextStartedActivityForResult();
        Activity login = logIn(toLogin.intent, "13800000001", "lily1234");
        waitFor(login::isFinishing);
        // Robolectric does not pass results between screens by itself, so the login's result code
        // and intent are handed to landing by hand; landing then starts the main screen.
        shadowOf(landing).receiveResult(toLogin.intent, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());

        Intent toMain = shadowOf(landing).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        TabActivity main = open(MainActivity.class, toMain);
        // Expected tab order: home, class discovery, the VIP book list (or home again when VIP is
        // off), commodities, and the user's own page.
        Class<?>[] tabs = {HomeActivity.class, ClassDiscoverActivity.class,
                AppComponents.getVipInfo().isVipEnabled() ? VipBookTopicListActivity.class : HomeActivity.class,
                CommodityTopicListActivity.class, ReadUserMeDetailActivity.class};
        assertEquals(tabs.length, main.getTabWidget().getTabCount());
        for (int i = 0; i < tabs.length; i++) {
            main.getTabHost().setCurrentTab(i);
            assertEquals(tabs[i], main.getCurrentActivity().getClass());
        }
        // the class tab lists the stand-in's class
        main.getTabHost().setCurrentTab(1);
        // Class 1A comes from the server's seed data and appears only once the class tab's request
        // answers.
        waitFor(() -> shown(main.getCurrentActivity(), "Class 1A"));
    }

    @Test
    public void aRelaunchRefreshesTheSavedSessionAndAStalePasswordEndsIt() throws Exception {
        AccountManagerImpl account = AccountManager.getCurrent();
        Boolean[] loggedIn = new Boolean[1];
        // Logs in through the API, without the login screen, to save a session whose token the
        // relaunch must replace.
        account.getApi().requestLogin("86", "13800000002", "tom12345", 1, (ok, code, msg) -> loggedIn[0] = ok);
        waitFor(() -> loggedIn[0] != null);
        long tom = account.getUid();
        String token = account.getToken();

        open(SplashActivity.class, null);
        // A new splash refreshes the session: the token changes while the uid stays Tom's and the
        // account is not a guest.
        waitFor(() -> !token.equals(account.getToken()));
        assertEquals(tom, account.getUid());
        assertFalse(account.isGuest());

        // the password was changed on another device: the refresh is refused and logs out
        account.setPassword(account.getPassword() + "0");
        open(SplashActivity.class, null);
        waitFor(account::isGuest);
    }

    @Test
    public void aWrongPasswordKeepsTheLoginScreenWithTheServersMessage() throws Exception {
        // A null intent opens the login screen as a direct launch; the server's error comes back
        // as a toast, and the screen must not finish.
        Activity login = logIn(null, "13800000002", "wrong123");
        waitFor(() -> ShadowToast.shownToastCount() > 0);

        assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    /**
     * Fills in the phone and password fields and taps login, then returns at once and leaves
     * waiting for the answer to the caller.
     */
    private Activity logIn(Intent intent, String phone, String password) {
        Activity login = open(LoginActivity.class, intent);
        ((EditText) login.findViewById(R.id.etPhoneNumber)).setText(phone);
        ((EditText) login.findViewById(R.id.etPassword)).setText(password);
        login.findViewById(R.id.bnLogin).performClick();
        return login;
    }

    /**
     * Any view containing the text counts here, whether it is visible or not.
     */
    private static boolean shown(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Runs the main looper until the condition holds; answers come from the stand-in's threads. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Fails after 20 seconds of wall time.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }
}
