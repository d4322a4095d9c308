/*
 * Checks unlocking a book's locked explained reading after the day's sign-in, both from the locked
 * list and from a book's detail page. It also checks that two explain routes carry the level in
 * the difficulty extra. The sign-in asks AchievementManager for the daily award and waits for
 * either answer. After the unlock tap, the test waits on the grid's item count or on the next
 * started activity, since neither changes at once.
 */
package com.alvevel.reading.explain;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.achievement.data.DailyAward;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.explain.ui.LockExplainListActivity;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.ui.pages.PictureBookPagesListeningActivity;

import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.queryview.QueryGridView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Books' explained readings, locked until the reader signs in for the day. */
@RunWith(RobolectricTestRunner.class)
public class ExplainUnlockTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void unlockingFromTheLockedExplainsListTakesTheBookOffIt() throws Exception {
        app.logIn("13800000002", "tom12345");
        signInForTheDay();
        Activity host = app.open(Activity.class, null);
        LockExplainListActivity.requestLockList(host, 0);
        Activity locked = app.openNext(host);
        GridView grid = (GridView) ((QueryGridView) locked.findViewById(R.id.gridView)).getRefreshableView();
        // Exactly one locked explain must be listed and laid out before its cell can be clicked.
        AppSession.waitFor(() -> cells(grid) == 1 && grid.getChildCount() > 0);

        grid.getChildAt(0).performClick();
        View confirm = locked.getWindow().getDecorView().findViewById(R.id.tvConfirm);
        (confirm.isShown() ? confirm : locked.getWindow().getDecorView().findViewById(R.id.tvVip)).performClick();
        // The unlocked book leaves the list, so the count falls to zero.
        AppSession.waitFor(() -> cells(grid) == 0);
    }

    @Test
    public void aLevelsExplainRoutesOpenTheListsOfThatLevel() throws Exception {
        // No login is needed, since routing takes only a host activity.
        Activity host = app.host();
        for (String route : new String[] {"/picturebook/explain/list/2", "/picturebook/explain/lock/list/2"}) {
            Router.getInstance().open(host, route);
            Intent list = org.robolectric.Shadows.shadowOf(host).getNextStartedActivity();
            // The route is the assertion's message, so a failure names the route that lost its
            // level.
            assertEquals(route, 2, list.getIntExtra("difficulty", 0));
        }
    }

    /** The explains in the grid (its adapter also counts header and footer rows). */
    private static int cells(GridView grid) {
        int count = 0;
        // Items are counted by type because header and footer rows are in the adapter too; a null
        // adapter gives 0.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            count += grid.getAdapter().getItem(i) instanceof ProductInfo ? 1 : 0;
        }
        return count;
    }

    /** Signed in today, by this or an earlier visit (the daily award is taken once a day). */
    private static void signInForTheDay() throws Exception {
        AtomicBoolean answered = new AtomicBoolean();
        // Either callback ends the wait, so an award already taken earlier still leaves the day
        // signed in.
        AchievementManager.getInstance().getDailyAward(new AchievementManager.DailyAwardGetCallback() {
            @Override
            public void onSuccess(DailyAward award) {
                answered.set(true);
            }

            @Override
            public void onError(String error) {
                answered.set(true);
            }
        });
        AppSession.waitFor(answered::get);
    }

    @Test
    public void afterTheDailySignInTheLockedExplainUnlocksFromTheBookPageAndPlays() throws Exception {
        app.logIn("13800000001", "lily1234");
        signInForTheDay();
        Activity host = app.open(Activity.class, null);
        PictureBookDetailActivity.startDetailFromContext(host, 1);
        Activity detail = app.openNext(host);
        // the explainer named: the detail (and its lock) has loaded
        AppSession.waitFor(() -> AppSession.shown(detail, "Ms. Wang"));
        detail.findViewById(R.id.ibListenExplain).performClick();
        View confirm = detail.getWindow().getDecorView().findViewById(R.id.tvConfirm);
        (confirm.isShown() ? confirm : detail.getWindow().getDecorView().findViewById(R.id.tvVip)).performClick();

        // The listening screen is not started at once by the tap, so the test waits until the
        // shadow has recorded its intent.
        AppSession.waitFor(() -> org.robolectric.Shadows.shadowOf(detail).peekNextStartedActivity() != null);
        Activity explained = app.openNext(detail);
        assertEquals(PictureBookPagesListeningActivity.class, explained.getClass());
        ViewPager pager = explained.findViewById(R.id.viewPager);
        // The check needs the pager's adapter set and the first page's sentence shown.
        AppSession.waitFor(() -> pager.getAdapter() != null && AppSession.shown(explained, "The cat sits."));
    }
}
