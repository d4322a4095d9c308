package com.alvevel.reading.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import cn.cydevex.module.account.AccountManager;

import com.alvevel.reading.R;
import com.alvevel.reading.app.landing.ui.LandingActivity;
import com.alvevel.reading.app.setting.SettingsActivity;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.user.profile.UserProfileDetail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings page: logout and the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final AppSession app = new AppSession();

    private Activity openSettings(Activity from) throws Exception {
        SettingsActivity.openByRoute(from, null);
        return app.openNext(from);
    }

    @Test
    public void loggingOutFromSettingsEndsOnTheLandingPageAsAGuest() throws Exception {
        long lily = app.logIn("13800000001", "lily1234");
        Activity main = app.open(MainActivity.class, null);
        Activity settings = openSettings(main);
        AppSession.waitFor(() -> SelfProfileManager.getInstance().getProfile() != null);

        settings.findViewById(R.id.tvLogout).performClick();
        AppSession.waitFor(main::isFinishing);
        assertTrue(settings.isFinishing());
        assertEquals(LandingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(AccountManager.getCurrent().isGuest());
        // the guest account the logout asks for
        AppSession.waitFor(() -> AccountManager.getCurrent().getUid() > 0);
        assertTrue(AccountManager.getCurrent().getUid() != lily);
        // Lily's profile is not kept for the guest
        UserProfileDetail profile = SelfProfileManager.getInstance().getProfile();
        assertTrue(profile == null || profile.getId() != lily);
    }

    @Test
    public void theUpdateRowOffersTheSeededReleaseAndDownloadsIt() throws Exception {
        app.logIn("13800000001", "lily1234");
        Activity settings = openSettings(app.host());

        // before the check the screen starts has answered, the row tells the version is the latest
        AppSession.waitFor(() -> {
            settings.findViewById(R.id.vgUpdate).performClick();
            return AppSession.shown(settings, "Version 2.0.0");
        });
        AppSession.tap(settings, "OK");
        // the package comes from the stand-in; it is not signed as the app is, so it is not installed
        AppSession.waitFor(() -> "安装包校验失败".equals(ShadowToast.getTextOfLatestToast()));
    }
}
