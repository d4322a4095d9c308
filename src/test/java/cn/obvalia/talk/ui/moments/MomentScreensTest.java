/*
 * Robolectric tests for the moments feed: listing seeded posts, liking and following, sharing to
 * targets whose apps are missing, posting text with a picture, and replying under a post. Rows are
 * reached through row and waitForRow, which scroll a ListView to the wanted adapter item and
 * return its laid-out view, because a ListView only has children for visible positions. Several
 * tests open a fresh screen at the end, to check that the server kept the change rather than only
 * the first screen's local state.
 */
package cn.obvalia.talk.ui.moments;

import static cn.obvalia.talk.ui.Screens.click;
import static cn.obvalia.talk.ui.Screens.logIn;
import static cn.obvalia.talk.ui.Screens.shown;
import static cn.obvalia.talk.ui.Screens.tap;
import static cn.obvalia.talk.ui.Screens.type;
import static cn.obvalia.talk.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.Screens;
import cn.obvalia.talk.ui.moments.honor.MomentCreateActivity;
import cn.obvalia.talk.ui.moments.honor.MomentsActivity;
import cn.obvalia.talk.ui.moments.honor.PodcastDetailActivity;
import cn.obvalia.talk.ui.moments.model.Moment;
import cn.obvalia.talk.ui.utils.picture.ImageSelectSource;
import cn.weldalor.message.comment.PodcastComment;

import com.alvevel.reading.R;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.alvevel.reading.user.detailpage.UserGrowUpFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

/** The moments feed, its row actions, posting, and a post's detail with replies. */
@RunWith(RobolectricTestRunner.class)
public class MomentScreensTest {
    /** The seed's post by Ms. Wang. */
    private static final long SEED_POST = 7001;
    /**
     * The seed post's title, which is shown in its feed row.
     */
    private static final String SEED_TITLE = "We read My Cat in class today!";
    /**
     * The seed post's body text; the detail page has loaded once it appears.
     */
    private static final String SEED_TEXT = "Lily and Tom read it aloud.";

    @Rule
    public final Screens screens = new Screens();

    /**
     * Every feed is launched from a fresh host activity, so opening it again gives a new screen
     * that reloads from the server.
     */
    private MomentsActivity openFeed() throws Exception {
        Activity home = screens.host();
        MomentsActivity.launch(home);
        return screens.follow(home, MomentsActivity.class);
    }

    private static ListView list(Activity screen, int id) {
        return list(screen.getWindow().getDecorView(), id);
    }

    private static ListView list(View root, int id) {
        // QueryListView wraps the actual ListView, which getRefreshableView returns.
        return (ListView) ((QueryListView) root.findViewById(id)).getRefreshableView();
    }

    /** The row of the first item that matches, scrolled to as a user would; null until laid out. */
    private static View row(ListView list, Predicate<Object> item) {
        // Scans adapter items by position, so items not yet laid out are still found.
        for (int i = 0; i < list.getCount(); i++) {
            if (item.test(list.getItemAtPosition(i))) {
                // If the item lies outside the visible range, setSelection scrolls to it and null
                // is returned, so waitFor tries again after layout.
                if (i < list.getFirstVisiblePosition() || i > list.getLastVisiblePosition()) {
                    list.setSelection(i);
                    return null;
                }
                // Children are indexed from the first visible position; item 7 with position 5
                // first on screen is child 2.
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    private static View waitForRow(ListView list, Predicate<Object> item) throws Exception {
        View[] found = new View[1];
        // The assignment inside the condition keeps the view that satisfied it, so it need not be
        // searched again.
        waitFor(() -> (found[0] = row(list, item)) != null);
        return found[0];
    }

    private static boolean isSeedPost(Object item) {
        return item instanceof Moment && ((Moment) item).getId() == SEED_POST;
    }

    /** The text of a view in the seed post's row, or null while the row is not laid out. */
    private static String seedRowText(Activity feed, int id) {
        View found = row(list(feed, R.id.qvPodcast), MomentScreensTest::isSeedPost);
        // Null while the row is not laid out, so callers that compare with equals keep waiting.
        return found == null ? null : ((TextView) found.findViewById(id)).getText().toString();
    }

    /** The picker's answer for a picture cell (SelectLocalPicturesActivity, scene kInnerPhoto). */
    private static void pickPicture(String seedFile) throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), seedFile);
        // Files.copy throws if the target already exists, so each file name is picked once per
        // test.
        Files.copy(new File("stubs/server/data/res/" + seedFile).toPath(), picture.toPath());
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picture.getPath());
        EnumValue picked = new EnumValue(ImageSelectSource.kInnerPhotoSelected);
        picked.setValue(paths);
        // This event stands in for the picker's reply, which the screen receives as its chosen
        // picture.
        EventBus.getDefault().post(picked);
    }

    @Test
    public void theFeedListsTheSeededPostsWithTheirAuthorsAndAReaderLikesOneAndFollowsItsAuthor() throws Exception {
        logIn("13800000001", "lily1234");
        MomentsActivity feed = openFeed();
        // 7002 is another seed post; its row must show its author's name.
        View amys = waitForRow(list(feed, R.id.qvPodcast), item -> item instanceof Moment && ((Moment) item).getId() == 7002);
        assertTrue(shown(amys, "Amy"));
        View post = waitForRow(list(feed, R.id.qvPodcast), MomentScreensTest::isSeedPost);
        assertTrue(shown(post, SEED_TITLE));
        assertTrue(shown(post, "Ms. Wang"));
        // Before the follow, the follow button shows the favourite label.
        assertEquals(feed.getString(R.string.favourite), seedRowText(feed, R.id.tvFollow));

        tap(post.findViewById(R.id.tvLikeCount));
        // The like count is read again from the current row, because liking may redraw it.
        waitFor(() -> "1".equals(seedRowText(feed, R.id.tvLikeCount)));
        // The row is looked up again rather than reused, since the list may have rebound its views
        // after the like.
        tap(waitForRow(list(feed, R.id.qvPodcast), MomentScreensTest::isSeedPost).findViewById(R.id.tvFollow));
        waitFor(() -> feed.getString(R.string.already_followed).equals(seedRowText(feed, R.id.tvFollow)));

        // the feed again, as the server now has it
        MomentsActivity again = openFeed();
        waitForRow(list(again, R.id.qvPodcast), MomentScreensTest::isSeedPost);
        // The new feed shows the like and the follow, so both reached the server.
        assertEquals("1", seedRowText(again, R.id.tvLikeCount));
        assertEquals(feed.getString(R.string.already_followed), seedRowText(again, R.id.tvFollow));
    }

    @Test
    public void sharingAPostToWeChatOrQqWithoutTheAppFailsWithANotice() throws Exception {
        logIn("13800000001", "lily1234");
        MomentsActivity feed = openFeed();
        tap(waitForRow(list(feed, R.id.qvPodcast), MomentScreensTest::isSeedPost).findViewById(R.id.tvShare));
        tap(feed, feed.getString(R.string.wx_friend));
        // The first target's missing-app notice appears at once, from a string resource.
        assertEquals(feed.getString(R.string.wx_not_install), ShadowToast.getTextOfLatestToast());
        // The share sheet has closed, so its second option is no longer shown.
        assertFalse(shown(feed, feed.getString(R.string.qq)));

        tap(waitForRow(list(feed, R.id.qvPodcast), MomentScreensTest::isSeedPost).findViewById(R.id.tvShare));
        tap(feed, feed.getString(R.string.qq));
        // The second target's notice is a literal text, and the test waits for it to appear.
        waitFor(() -> "QQ is not installed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(feed.isFinishing());
    }

    @Test
    public void aPostWithTextAndAPictureAppearsInMyPosts() throws Exception {
        logIn("13800000001", "lily1234");
        Activity feed = screens.host();
        MomentCreateActivity.launchPictureText(feed);
        MomentCreateActivity create = screens.follow(feed, MomentCreateActivity.class);
        type(create, R.id.etContent, "Lily drew the red ball");
        pickPicture("b2p1.jpg");
        // The right-hand navigation button submits the post.
        tap(create.findViewById(R.id.navBar).findViewById(R.id.vgRight));

        waitFor(() -> shown(create, create.getString(R.string.honor_create_success)));
        // Confirming the success dialog closes the create screen.
        tap(create, create.getString(R.string.ok));
        assertTrue(create.isFinishing());
        // my page's moments tab lists it first, with its picture
        ReadUserDetailActivity.openRoute(feed, AppComponents.getAccountManager().getUid());
        ReadUserDetailActivity mine = screens.follow(feed, ReadUserDetailActivity.class);
        ViewPager tabs = mine.findViewById(R.id.id_stickynavlayout_viewpager);
        waitFor(() -> tabs.getAdapter() != null);
        // Index 1 of the pager is the tab that lists the user's moments.
        tabs.setCurrentItem(1);
        Screens.idle();
        View tab = null;
        // Takes the view of the UserGrowUpFragment among the attached fragments, where the moments
        // list sits.
        for (Fragment fragment : mine.getSupportFragmentManager().getFragments()) {
            tab = fragment instanceof UserGrowUpFragment ? fragment.getView() : tab;
        }
        ListView posts = list(tab, R.id.id_stickynavlayout_innerscrollview);
        View post = waitForRow(posts, item -> item instanceof Moment);
        // getPositionForView maps the row back to its adapter item, so the post's data can be
        // checked, not just its text.
        Moment first = (Moment) posts.getItemAtPosition(posts.getPositionForView(post));
        assertEquals("Lily drew the red ball", first.getContent());
        assertTrue(shown(post, "Lily"));
        // The post carries exactly one picture, the one chosen above.
        assertEquals(1, first.getPictures().size());
    }

    @Test
    public void aReplyTypedUnderAPostIsListedAndCounted() throws Exception {
        logIn("13800000002", "tom12345");
        Activity notice = screens.host();
        PodcastDetailActivity.start(notice, SEED_POST);
        PodcastDetailActivity detail = screens.follow(notice, PodcastDetailActivity.class);
        waitFor(() -> shown(detail, SEED_TEXT));
        type(detail, R.id.etInput, "Tom liked it too");
        click(detail, R.id.bnSend);
        // Matches the reply by its content, so the new reply is found whatever else the list
        // holds.
        View reply = waitForRow(list(detail, R.id.qlComments), item -> item instanceof PodcastComment
                && "Tom liked it too".equals(((PodcastComment) item).getContent()));
        assertTrue(shown(reply, "Tom liked it too"));

        // the post again: the server counts the reply
        PodcastDetailActivity.start(notice, SEED_POST);
        PodcastDetailActivity again = screens.follow(notice, PodcastDetailActivity.class);
        waitFor(() -> shown(again, SEED_TEXT));
        // A fresh detail page shows a reply count of 1, taken from the server.
        assertEquals("1", ((TextView) again.findViewById(R.id.tvReplyCount)).getText().toString());
    }
}
