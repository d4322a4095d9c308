package com.alvevel.reading.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alvevel.reading.R;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.alvevel.reading.user.detailpage.ReadUserMeDetailActivity;
import com.alvevel.reading.user.detailpage.ReadUserProductActivity;
import com.alvevel.reading.user.profile.ProfileApi;
import com.alvevel.reading.user.profile.UserProfileDetail;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A user's page as others see it (follow, readings) and one's own page (my readings). */
@RunWith(RobolectricTestRunner.class)
public class UserPagesTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void anotherUsersPageListsTheirReadingsAndFollowingThemCountsAFan() throws Exception {
        app.logIn("13800000002", "tom12345");
        Activity host = app.open(Activity.class, null);
        ReadUserDetailActivity.openRoute(host, 1001);
        Activity lily = app.openNext(host);
        TextView fans = lily.findViewById(R.id.user_header_fansNTextView);
        AppSession.waitFor(() -> AppSession.shown(lily, "Lily") && AppSession.shown(lily, "The Ball"));
        assertEquals("0", fans.getText().toString());

        lily.findViewById(R.id.user_header_likeButton).performClick();
        AppSession.waitFor(() -> "1".equals(fans.getText().toString()));
        assertTrue(profile(1001).isFollowing());

        lily.findViewById(R.id.user_header_likeButton).performClick();
        AppSession.waitFor(() -> "0".equals(fans.getText().toString()));
        assertFalse(profile(1001).isFollowing());
    }

    @Test
    public void myPageOpensMyReadings() throws Exception {
        long lily = app.logIn("13800000001", "lily1234");
        Activity me = app.open(ReadUserMeDetailActivity.class,
                new Intent().putExtra("userId", lily).putExtra("from_tab", true));
        AppSession.waitFor(() -> AppSession.shown(me, "Lily"));
        AppSession.waitFor(() -> AppSession.shown(me, "Lily"));

        ArrayList<View> found = new ArrayList<>();
        me.getWindow().getDecorView().findViewsWithText(found, me.getString(R.string.read_user_me_product),
                View.FIND_VIEWS_WITH_TEXT);
        View item = found.get(0);
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        Activity readings = app.openNext(me);
        assertEquals(ReadUserProductActivity.class, readings.getClass());
        AppSession.waitFor(() -> AppSession.shown(readings, "The Ball"));
    }

    private static UserProfileDetail profile(long uid) throws Exception {
        AtomicReference<UserProfileDetail> loaded = new AtomicReference<>();
        ProfileApi.fetchPictureBookProfile(uid, new ProfileApi.ProfileCallback() {
            @Override
            public void onLoaded(UserProfileDetail profile) {
                loaded.set(profile);
            }

            @Override
            public void onFailed(String error) {
            }
        });
        AppSession.waitFor(() -> loaded.get() != null);
        return loaded.get();
    }
}
