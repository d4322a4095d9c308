package com.alvevel.reading.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import cn.cydevex.module.account.AccountManager;

import com.alvevel.reading.R;
import com.alvevel.reading.app.setting.SettingsActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings page's logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void loggingOutEndsTheSessionAndGoesBackToTheMainScreen() throws Exception {
        long lily = app.logIn("13800000001", "lily1234");
        Activity host = app.open(Activity.class, null);
        SettingsActivity.openByRoute(host, null);
        Activity settings = app.openNext(host);

        settings.findViewById(R.id.tvLogout).performClick();
        AppSession.waitFor(() -> AccountManager.getCurrent().getUid() != lily);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotEquals(lily, AccountManager.getCurrent().getUid());
    }
}
