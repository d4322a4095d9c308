/*
 * Drives the shells features through real screens while logged in as seed users, and checks both
 * what the UI shows and the server's records through ServerState. It covers the daily award
 * claimed once, the check-in statistics, buying a commodity with enough or too few shells, the
 * daily treasure box, and a task alert shown twice. The AppSession rule makes each test start and
 * end as a visitor and closes the screens opened through it. waitFor runs the main looper until
 * each asynchronous answer has landed.
 */
package com.alvevel.reading.achievement;

import static com.alvevel.reading.app.AppSession.shown;
import static com.alvevel.reading.app.AppSession.tap;
import static com.alvevel.reading.app.AppSession.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.achievement.data.DailyAward;
import com.alvevel.reading.achievement.ui.BuyCommodityAlert;
import com.alvevel.reading.achievement.ui.CommodityTopicListActivity;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.app.MainActivity;
import com.alvevel.reading.book.ui.PictureBookTaskAlert;
import com.alvevel.reading.level.BookDifficultyListActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.ServerState;

/** Shells: the daily award, the achievements page's statistics and box, buying commodities. */
@RunWith(RobolectricTestRunner.class)
public class AchievementTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void theDailyAwardIsClaimedFromTheMainScreenOnceADay() throws Exception {
        // The uid that logIn returns is the key ServerState uses for the user's shells and owned
        // items.
        long amy = app.logIn("13800000004", "amy12345");
        long before = ServerState.shells(amy);
        Activity main = app.open(MainActivity.class, null);
        // The award alert appears only once the main screen's request has answered, so the test
        // waits before tapping its OK button.
        waitFor(() -> main.findViewById(R.id.vgDailyAwardAlert) != null);
        main.findViewById(R.id.btnOk).performClick();
        waitFor(() -> main.findViewById(R.id.tvExpCount) != null);

        // The screen shows +5 and the server balance rises by the same amount: a balance of 20
        // before gives 25.
        assertEquals("+5", ((TextView) main.findViewById(R.id.tvExpCount)).getText().toString());
        assertEquals(before + 5, ServerState.shells(amy));
        // a second claim the same day is refused with the server's word
        AtomicReference<String> error = new AtomicReference<>();
        // Asks the manager directly for a second claim; a success stores a marker string, so the
        // equality check below fails with it instead of the wait timing out.
        AchievementManager.getInstance().getDailyAward(new AchievementManager.DailyAwardGetCallback() {
            @Override
            public void onSuccess(DailyAward award) {
                error.set("claimed twice");
            }

            @Override
            public void onError(String message) {
                error.set(message);
            }
        });
        waitFor(() -> error.get() != null);
        assertEquals("今天已经签到过了", error.get());
        // The balance is still before + 5, so the refused claim awarded nothing.
        assertEquals(before + 5, ServerState.shells(amy));
    }

    @Test
    public void theAchievementsPageShowsTheLearningStatistics() throws Exception {
        long tom = app.logIn("13800000002", "tom12345");
        AtomicReference<Object> claimed = new AtomicReference<>();
        // Claims the day's award first so the check-in count reads 1; both callbacks set the
        // reference because only the request's completion matters here.
        AchievementManager.getInstance().getDailyAward(new AchievementManager.DailyAwardGetCallback() {
            @Override
            public void onSuccess(DailyAward award) {
                claimed.set(award);
            }

            @Override
            public void onError(String message) {
                claimed.set(message);
            }
        });
        waitFor(() -> claimed.get() != null);

        Activity page = openAchievements(tom);
        waitFor(() -> shown(page, page.getString(R.string.has_check_in)));
        assertEquals("1", ((TextView) page.findViewById(R.id.tvCheckin)).getText().toString());
        assertTrue(shown(page, "Tom"));
    }

    @Test
    public void aCommodityIsBoughtWithShells() throws Exception {
        long lily = app.logIn("13800000001", "lily1234");
        long before = ServerState.shells(lily);
        Activity page = openAchievements(lily);
        waitFor(() -> shown(page, "Sitting cat"));
        // Taps only once the balance the manager holds equals the server's, so the alert opens
        // with the balance already loaded.
        waitFor(() -> AchievementManager.getInstance().getExpInfo().getRemain() == before);
        tap(page, "Sitting cat");
        BuyCommodityAlert alert = alert(page);
        alert.findViewById(R.id.tvExchange).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);

        assertEquals(page.getString(R.string.exchange_success), ShadowToast.getTextOfLatestToast());
        // Sitting cat costs 10 shells and is item 11 in the server's records.
        assertEquals(before - 10, ServerState.shells(lily));
        assertTrue(ServerState.owns(lily, 11));
        // its buyers, the newest first
        waitFor(() -> alert.findViewById(R.id.vgUsers).hasOnClickListeners());
        alert.findViewById(R.id.vgUsers).performClick();
        Activity buyers = app.openNext(page);
        waitFor(() -> shown(buyers, "Lily"));
    }

    @Test
    public void aCommodityDearerThanTheShellsLeftSendsTheUserToReadInstead() throws Exception {
        long amy = app.logIn("13800000004", "amy12345");
        long shells = ServerState.shells(amy);
        Activity page = openAchievements(amy);
        waitFor(() -> shown(page, "Running cat"));
        waitFor(() -> AchievementManager.getInstance().getExpInfo().getRemain() == shells);
        tap(page, "Running cat");
        BuyCommodityAlert alert = alert(page);

        // Running cat costs 30, so the hint gives the shortfall: with a balance of 12 it names 30
        // - 12 = 18. Tapping exchange then starts the book level list instead of buying, and
        // leaves the balance and item 13 as they were.
        assertEquals(page.getString(R.string.commodity_exchange_hint, 30 - shells),
                ((TextView) alert.findViewById(R.id.tvExchangeHint)).getText().toString());
        alert.findViewById(R.id.tvExchange).performClick();
        assertEquals(BookDifficultyListActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertEquals(shells, ServerState.shells(amy));
        assertFalse(ServerState.owns(amy, 13));
    }

    @Test
    public void theTreasureBoxOpensOnceADay() throws Exception {
        long tom = app.logIn("13800000002", "tom12345");
        int pieces = ServerState.pieceCount(tom);
        Activity page = openAchievements(tom);
        View box = page.findViewById(R.id.imvFreeBox);
        waitFor(() -> box.getVisibility() == View.VISIBLE);
        box.performClick();
        // The opened-box view is looked up only after the open request answers; closing its lid
        // shows the prize piece, and the server counts one more piece.
        waitFor(() -> page.findViewById(R.id.exp_open_box) != null);
        View opened = page.findViewById(R.id.exp_open_box);
        opened.findViewById(R.id.ivBoxClose).performClick();
        waitFor(() -> shown(opened, "Sitting cat"));
        assertEquals(pieces + 1, ServerState.pieceCount(tom));

        // opened today: a second tap gives no more
        waitFor(() -> opened.findViewById(R.id.btnOk).isShown());
        opened.findViewById(R.id.btnOk).performClick();
        // Waiting for the box to be enabled after each click is how the test knows the click's
        // request has finished.
        waitFor(() -> box.isEnabled());
        box.performClick();
        waitFor(() -> box.isEnabled());
        assertEquals(pieces + 1, ServerState.pieceCount(tom));
    }

    @Test
    public void theDailyTaskAlertShownAgainStaysVisible() throws Exception {
        Activity page = openAchievements(app.logIn("13800000002", "tom12345"));
        // Shows the same task alert twice with a second of looper time after each; the alert view
        // found afterwards must be fully opaque, with zero tolerance.
        for (int i = 0; i < 2; i++) {
            PictureBookTaskAlert.show(page, "", "Read My Cat today", share -> { });
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(1f, page.getWindow().getDecorView().findViewById(R.id.viewPictureBookTaskAlert).getAlpha(), 0f);
    }

    /**
     * Starts the achievements page from a plain host screen with the uid, then opens the intent
     * that start sent, as a real launch would.
     */
    private Activity openAchievements(long uid) throws Exception {
        Activity host = app.host();
        CommodityTopicListActivity.start(host, uid);
        return app.openNext(host);
    }

    /**
     * Searches the page's whole view tree breadth first and fails with a message rather than
     * returning null.
     */
    private static BuyCommodityAlert alert(Activity page) {
        BuyCommodityAlert alert = AppSession.find(page, BuyCommodityAlert.class);
        assertNotNull("no buy alert", alert);
        return alert;
    }
}
