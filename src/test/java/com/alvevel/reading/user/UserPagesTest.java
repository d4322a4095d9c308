/*
 * Checks user pages through their screens, with one or two users logged in one after another on
 * the same session; ids 1001, 1002 and 1004 are the users whose pages show Lily, Tom and Amy.
 * Following is driven by the header's like button and checked three ways: the fans count on the
 * page, the profiles fetched by profile, and the fans and follow lists opened afterwards. Remarks
 * and blocks are set through the page's right-hand menu and checked by opening the page again.
 */
package com.alvevel.reading.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alvevel.reading.R;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.alvevel.reading.user.detailpage.ReadUserMeDetailActivity;
import com.alvevel.reading.user.detailpage.ReadUserProductActivity;
import com.alvevel.reading.user.followpage.ReadFollowListActivity;
import com.alvevel.reading.user.profile.ProfileApi;
import com.alvevel.reading.user.profile.UserProfileDetail;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A user's page as others see it (follow, readings, remark, block) and one's own page (my readings). */
@RunWith(RobolectricTestRunner.class)
public class UserPagesTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void anotherUsersPageListsTheirReadingsAndFollowingThemCountsAFanAndListsEachInTheOthersList()
            throws Exception {
        app.logIn("13800000002", "tom12345");
        Activity host = app.open(Activity.class, null);
        // Tom opens Lily's page (user 1001) from a plain host activity.
        ReadUserDetailActivity.openRoute(host, 1001);
        Activity lily = app.openNext(host);
        TextView fans = lily.findViewById(R.id.user_header_fansNTextView);
        AppSession.waitFor(() -> AppSession.shown(lily, "Lily") && AppSession.shown(lily, "The Ball"));
        // Before the tap, Lily has no fans.
        assertEquals("0", fans.getText().toString());
        // Tom's follow count before following, kept for the +1 check below.
        int following = profile(1002).getFollowCount();

        // The like button toggles: this tap follows, and the later tap on the same button
        // unfollows.
        lily.findViewById(R.id.user_header_likeButton).performClick();
        AppSession.waitFor(() -> "1".equals(fans.getText().toString()));
        // The profile is fetched while Tom is logged in, so isFollowing reads Tom's relation to
        // Lily.
        assertTrue(profile(1001).isFollowing());
        assertEquals(following + 1, profile(1002).getFollowCount());
        // Lily's fans list names Tom, and Tom's follow list names Lily
        lily.findViewById(R.id.user_header_fansLinearLayout).performClick();
        Activity lilysFans = app.openNext(lily);
        AppSession.waitFor(() -> AppSession.shown(lilysFans, "Tom"));
        // Tom's follow list is opened from the host, separately from Lily's fans list.
        ReadFollowListActivity.startFollowList(host, 1002);
        Activity tomsFollows = app.openNext(host);
        AppSession.waitFor(() -> AppSession.shown(tomsFollows, "Lily"));

        lily.findViewById(R.id.user_header_likeButton).performClick();
        // After the second tap the fans count returns to 0 and the follow is gone.
        AppSession.waitFor(() -> "0".equals(fans.getText().toString()));
        assertFalse(profile(1001).isFollowing());
    }

    @Test
    public void aFanFollowedBackAndThenUnfollowedStaysInMyFansList() throws Exception {
        app.logIn("13800000002", "tom12345");
        Activity host = app.host();
        ReadUserDetailActivity.openRoute(host, 1001);
        Activity lily = app.openNext(host);
        TextView lilysFans = lily.findViewById(R.id.user_header_fansNTextView);
        AppSession.waitFor(() -> AppSession.shown(lily, "Lily"));
        lily.findViewById(R.id.user_header_likeButton).performClick();
        AppSession.waitFor(() -> "1".equals(lilysFans.getText().toString()));

        // Lily logs in on the same session and host, so the lists below are seen from her side.
        app.logIn("13800000001", "lily1234");
        ReadFollowListActivity.startFansList(host, 1001);
        Activity myFans = app.openNext(host);
        AppSession.waitFor(() -> AppSession.shown(myFans, "Tom"));
        // Tapping the follow text on Tom's row follows him back, and the row then shows the
        // mutual-follow text.
        AppSession.tap(myFans, myFans.getString(R.string.favourite));
        AppSession.waitFor(() -> AppSession.shown(myFans, myFans.getString(R.string.already_followed_each_other)));
        AppSession.tap(myFans, "Tom");
        Activity tom = app.openNext(myFans);
        TextView tomsFans = tom.findViewById(R.id.user_header_fansNTextView);
        // Tom's page shows Lily as his one fan before she unfollows him.
        AppSession.waitFor(() -> "1".equals(tomsFans.getText().toString()));
        tom.findViewById(R.id.user_header_likeButton).performClick();
        AppSession.waitFor(() -> "0".equals(tomsFans.getText().toString()));
        // Tom still follows Lily, so he stays her fan
        assertTrue(AppSession.shown(myFans, "Tom"));
    }

    @Test
    public void myPageOpensMyReadings() throws Exception {
        long lily = app.logIn("13800000001", "lily1234");
        // The id from logIn goes in as userId, with from_tab set.
        Activity me = app.open(ReadUserMeDetailActivity.class,
                new Intent().putExtra("userId", lily).putExtra("from_tab", true));
        AppSession.waitFor(() -> AppSession.shown(me, "Lily"));
        AppSession.waitFor(() -> AppSession.shown(me, "Lily"));

        ArrayList<View> found = new ArrayList<>();
        me.getWindow().getDecorView().findViewsWithText(found, me.getString(R.string.read_user_me_product),
                View.FIND_VIEWS_WITH_TEXT);
        View item = found.get(0);
        // The matched text view may have no click listener of its own, so the walk climbs its
        // parents until it reaches the view that handles the tap.
        while (!item.hasOnClickListeners()) {
            item = (View) item.getParent();
        }
        item.performClick();
        Activity readings = app.openNext(me);
        // The readings entry must open the product list screen, which then lists the work.
        assertEquals(ReadUserProductActivity.class, readings.getClass());
        AppSession.waitFor(() -> AppSession.shown(readings, "The Ball"));
    }

    @Test
    public void aRemarkAndABlockAreStoredAndShownWhenTheUsersPageOpensAgain() throws Exception {
        app.logIn("13800000002", "tom12345");
        Activity host = app.host();
        ReadUserDetailActivity.openRoute(host, 1004);
        Activity amy = app.openNext(host);
        AppSession.waitFor(() -> AppSession.shown(amy, "Amy"));
        // ivRight opens the page menu, whose entries are then tapped by their text.
        amy.findViewById(R.id.ivRight).performClick();
        AppSession.tap(amy, amy.getString(R.string.read_user_add_note));
        Activity remark = app.openNext(amy);
        ((EditText) remark.findViewById(R.id.etRemarkName)).setText("Amy Lee");
        // The save action sits in the editor's nav bar, and the editor finishing marks the remark
        // as saved.
        remark.findViewById(R.id.navBar).findViewById(R.id.vgRight).performClick();
        AppSession.waitFor(remark::isFinishing);

        amy.findViewById(R.id.ivRight).performClick();
        AppSession.tap(amy, amy.getString(R.string.read_user_add_black));
        // Blocking asks for confirmation before the success toast.
        amy.findViewById(R.id.bnConfirm).performClick();
        AppSession.waitFor(() -> amy.getString(R.string.block_success).equals(ShadowToast.getTextOfLatestToast()));

        // the page again, as the server now has it: Amy blocked, and the remark in the editor
        ReadUserDetailActivity.openRoute(host, 1004);
        Activity again = app.openNext(host);
        AppSession.waitFor(() -> AppSession.shown(again, "Amy"));
        again.findViewById(R.id.ivRight).performClick();
        // The menu now offers to unblock, so the block was stored.
        assertTrue(AppSession.shown(again, again.getString(R.string.read_user_remove_black)));
        AppSession.tap(again, again.getString(R.string.read_user_add_note));
        Activity editor = app.openNext(again);
        assertEquals("Amy Lee", ((EditText) editor.findViewById(R.id.etRemarkName)).getText().toString());
    }

    /**
     * Fetches a profile and blocks the test until the callback delivers it: the AtomicReference
     * carries the result from the callback to the waiting lambda, and onFailed leaves it null, so
     * on failure the wait never sees a profile.
     */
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
