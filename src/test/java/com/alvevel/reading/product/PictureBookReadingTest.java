/*
 * Drives the picture-book reading screens end to end under Robolectric. Each test logs in through
 * the AppSession rule, starts a screen from a host activity, then polls with AppSession.waitFor
 * until asynchronous loads, audio playback or server replies show in the views. record simulates a
 * reader's take: it touches the record button, confirms any dialog, waits for the page's cache
 * file, holds about a second and touches again. What the server stored is read back through
 * ProductListLoader and ProductPageList, not from the UI. PlayerEvents listens on the default
 * EventBus for VoicePlayer actions so the timing of one file's playback can be checked.
 */
package com.alvevel.reading.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alvevel.reading.R;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductListLoader;
import com.alvevel.reading.product.picturebook.ProductPageList;
import com.alvevel.reading.product.ui.pages.PictureBookPagesListeningActivity;
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity;

import cn.cydevex.EnumValue;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Reading a picture book: listening page by page to its audio, a word's meaning, recording its
 * pages and publishing (and the refusals on the way), the VIP lock on a VIP book's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureBookReadingTest {

    /**
     * As a JUnit rule it is set up and torn down around each test; every test relies on its logIn,
     * open, openNext and waitFor.
     */
    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void listeningFromTheDetailPagePlaysAPagesAudioForItsLengthThenTurnsAndTheEndMarksTheBookListened()
            throws Exception {
        app.logIn("13800000001", "lily1234");
        Activity detail = openDetail(2);
        AppSession.waitFor(() -> AppSession.shown(detail, "The Ball"));
        // Registered before the listen button is clicked so the first page's kContinue event is
        // caught; missing either key would make the later subtraction unbox a null.
        PlayerEvents pageAudio = new PlayerEvents("/res/b2p1.wav");
        EventBus.getDefault().register(pageAudio);

        detail.findViewById(R.id.ibListenProduct).performClick();
        Activity listening = app.openNext(detail);
        ViewPager pager = listening.findViewById(R.id.viewPager);
        AppSession.waitFor(() -> pager.getAdapter() != null && AppSession.shown(listening, "A red ball."));
        // The adapter holds the book's three pages plus one extra page after them.
        assertEquals(3 + 1, pager.getAdapter().getCount());

        // the first page's audio plays for its length (a second), then the next page turns
        AppSession.waitFor(() -> pager.getCurrentItem() >= 1);
        // Unregistering once the pager has turned stops any later player events from overwriting
        // the recorded times.
        EventBus.getDefault().unregister(pageAudio);
        // The stop must come at least 1000 ms after the continue, e.g. continue at 5000 and stop
        // at 6050 gives 1050, which passes.
        assertTrue(pageAudio.times.get(VoicePlayer.PlayerAction.kStopPlay)
                - pageAudio.times.get(VoicePlayer.PlayerAction.kContinue) >= 1000);

        // Stepping through the remaining pages to the last index ends the listening, after which
        // the detail page's listen button is expected to be selected.
        for (int i = 2; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
        }
        AppSession.waitFor(() -> detail.findViewById(R.id.ibListenProduct).isSelected());
    }

    @Test
    public void aWordTappedOnAPageShowsItsMeaningAndAWordTheDictionaryLacksIsSaidUnknown() throws Exception {
        app.logIn("13800000001", "lily1234");
        // A bare Activity is the host so the listening screen can be started by book id without
        // going through the detail page.
        Activity host = app.open(Activity.class, null);
        PictureBookPagesListeningActivity.startForBook(host, 2);
        Activity listening = app.openNext(host);
        ViewPager pager = listening.findViewById(R.id.viewPager);
        AppSession.waitFor(() -> AppSession.shown(listening, "A red ball."));

        // "A" is expected to be missing from the dictionary, so the failure text must appear; the
        // view with id empty is then clicked before moving on.
        tapWord(shownText(listening, "A red ball."), "A");
        AppSession.waitFor(() -> AppSession.shown(listening, listening.getString(R.string.dictionary_process_failed)));
        listening.findViewById(R.id.empty).performClick();

        pager.setCurrentItem(2);
        AppSession.waitFor(() -> AppSession.shown(listening, "The ball rolls."));
        tapWord(shownText(listening, "The ball rolls."), "The");
        // "The" is expected to be found, and its entry must be shown exactly as this literal.
        AppSession.waitFor(() -> AppSession.shown(listening, "art. 这；那"));
    }

    @Test
    public void recordingEveryPageAndPublishingPutsTheProductOnTheBooksNewestList() throws Exception {
        long tom = app.logIn("13800000002", "tom12345");
        // Granting RECORD_AUDIO before opening the screen lets the record button start recording
        // instead of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity detail = openDetail(1);
        AppSession.waitFor(() -> AppSession.shown(detail, "My Cat"));

        detail.findViewById(R.id.ibReadProduct).performClick();
        Activity reading = app.openNext(detail);
        ViewPager pager = reading.findViewById(R.id.viewPager);
        AppSession.waitFor(() -> pager.getAdapter() != null);
        // Book 1's page ids in pager order; record needs each id to find the cache file that
        // page's take writes.
        long[] pageIds = {101, 102, 103};
        for (int i = 0; i < pageIds.length; i++) {
            pager.setCurrentItem(i);
            record(reading, pageIds[i]);
        }
        // Index 3 is the page after the three recorded ones, and the submit button is clicked
        // while on it.
        pager.setCurrentItem(pageIds.length);
        reading.findViewById(R.id.btnSubmitNew).performClick();
        // Success is judged by the latest toast matching the publish-success string; the detail's
        // read button must then be selected too.
        AppSession.waitFor(() -> reading.getString(R.string.read_publish_success).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(detail.findViewById(R.id.ibReadProduct).isSelected());

        // the book's newest work is this one (not Tom's earlier one), scored, its takes uploaded
        ProductListLoader newest = new ProductListLoader(3, 1);
        newest.refresh();
        AppSession.waitFor(() -> !newest.isQuerying());
        // Item 0 is taken as the newest work: it must belong to the logged-in account, differ from
        // product 201 and carry a positive score.
        ProductInfo work = (ProductInfo) newest.itemAt(0);
        assertEquals(tom, work.getUid());
        assertNotEquals(201, work.getProductId());
        assertTrue(work.getScore() > 0);
        ProductPageList pages = new ProductPageList(2, work.getProductId(), 0);
        pages.startLoading();
        AppSession.waitFor(() -> !pages.isQuerying());
        // Each of the three pages must have an audio path under /res/up/ and a positive total
        // score.
        for (int i = 0; i < pageIds.length; i++) {
            assertTrue(pages.getPage(i).getAudioPath().contains("/res/up/"));
            assertTrue(pages.getPage(i).getRecordEvaluation().getTotalScore().getScore() > 0);
        }
    }

    @Test
    public void publishingBeforeEveryPageIsRecordedIsRefusedWithTheServersReason() throws Exception {
        long tom = app.logIn("13800000002", "tom12345");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity host = app.open(Activity.class, null);
        // Only page 201 of book 2 is recorded, so at least one page stays unrecorded when
        // submitting.
        ReadingPagesBaseActivity.openVerticalReading(host, 2, BookInfo.ScreenType.Horizontal);
        Activity reading = app.openNext(host);
        ViewPager pager = reading.findViewById(R.id.viewPager);
        AppSession.waitFor(() -> pager.getAdapter() != null);
        record(reading, 201);

        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        reading.findViewById(R.id.btnSubmitNew).performClick();
        // The refusal is matched by its exact toast text; the submit button must still be shown
        // afterwards.
        AppSession.waitFor(() -> "还有页面没有录完".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(reading.findViewById(R.id.btnSubmitNew).isShown());
        ProductListLoader newest = new ProductListLoader(3, 2);
        newest.refresh();
        AppSession.waitFor(() -> !newest.isQuerying());
        // No item may belong to the logged-in account; an empty list also passes.
        for (int i = 0; i < newest.itemCount(); i++) {
            assertNotEquals(tom, ((ProductInfo) newest.itemAt(i)).getUid());
        }
    }

    @Test
    public void aRecordingShorterThanHalfASecondIsRefusedAndNotUploaded() throws Exception {
        app.logIn("13800000003", "wang1234");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity host = app.open(Activity.class, null);
        ReadingPagesBaseActivity.openVerticalReading(host, 3, BookInfo.ScreenType.Horizontal);
        Activity reading = app.openNext(host);
        ViewPager pager = reading.findViewById(R.id.viewPager);
        AppSession.waitFor(() -> pager.getAdapter() != null);
        View button = reading.findViewById(R.id.btnRecord);
        View myAudio = reading.findViewById(R.id.btnAudioMy);
        // Waits until no own recording is shown, so the closing check that it stays hidden means
        // something.
        AppSession.waitFor(() -> !myAudio.isShown());

        // touch sends a single ACTION_DOWN; the test counts on one touch to start recording and
        // the next to stop it.
        touch(button);
        // A confirmation may appear before recording starts; it is clicked only when it exists and
        // is shown.
        View alert = reading.getWindow().getDecorView().findViewById(R.id.bnConfirm);
        if (alert != null && alert.isShown()) {
            alert.performClick();
        }
        File file = new File(reading.getCacheDir(), "audio/picturebook_page_301.amr");
        AppSession.waitFor(file::exists);
        // The second touch follows as soon as the file exists, far under half a second, so the
        // take must be refused, its file removed and the own-audio button left hidden.
        touch(button);

        assertEquals(reading.getString(R.string.read_record_too_short), ShadowToast.getTextOfLatestToast());
        assertFalse(file.exists());
        assertFalse(myAudio.isShown());
    }

    @Test
    public void aReaderWhoIsNotVipListensToAVipBooksFreePagesOnlyAndEndsAtTheUpgradePage() throws Exception {
        app.logIn("13800000001", "lily1234");
        Activity detail = openDetail(3);
        AppSession.waitFor(() -> AppSession.shown(detail, "Cat and Ball"));
        detail.findViewById(R.id.ibListenProduct).performClick();
        Activity listening = app.openNext(detail);
        ViewPager pager = listening.findViewById(R.id.viewPager);
        AppSession.waitFor(() -> pager.getAdapter() != null);

        // For a reader without VIP the VIP book yields two pages plus the extra last page.
        assertEquals(2 + 1, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        AppSession.waitFor(() -> listening.findViewById(R.id.tvUpgrade) != null
                && listening.findViewById(R.id.tvUpgrade).isShown());
        // The page beyond the free ones must never have its text shown.
        assertFalse(AppSession.shown(listening, "The cat runs."));
    }

    /** When the player, as VoicePlayer announces it, last started and stopped playing a file. */
    public static class PlayerEvents {
        final String file;
        /**
         * Keyed by the action; a repeated action overwrites its earlier uptime.
         */
        final Map<Object, Long> times = new HashMap<>();

        PlayerEvents(String file) {
            this.file = file;
        }

        /**
         * EventBus calls onEvent for each posted EnumValue; only VoicePlayer actions while the
         * player's current url ends with the watched file are kept, stamped with uptime in ms.
         */
        public void onEvent(EnumValue event) {
            if (event.getType() instanceof VoicePlayer.PlayerAction
                    && VoicePlayer.getInstance().getCurrentUrl().endsWith(file)) {
                times.put(event.getType(), SystemClock.uptimeMillis());
            }
        }
    }

    /** Records the current page with its record button, as a reader would, for about a second. */
    private static void record(Activity reading, long pageId) throws Exception {
        View button = reading.findViewById(R.id.btnRecord);
        View myAudio = reading.findViewById(R.id.btnAudioMy);
        AppSession.waitFor(() -> !myAudio.isShown());
        touch(button);
        View alert = reading.getWindow().getDecorView().findViewById(R.id.bnConfirm);
        if (alert != null && alert.isShown()) {
            alert.performClick();
        }
        // The name comes from the page id, e.g. page 101 gives audio/picturebook_page_101.amr
        // under the cache directory; its appearance is taken as proof the take has started.
        File file = new File(reading.getCacheDir(), "audio/picturebook_page_" + pageId + ".amr");
        AppSession.waitFor(file::exists);
        long started = System.currentTimeMillis();
        // Holding over 900 ms from the moment the file appeared keeps the take near a second,
        // above the half-second minimum the short-recording test expects to be refused.
        AppSession.waitFor(() -> System.currentTimeMillis() - started > 900);
        touch(button);
        // The own-audio button showing marks the take as accepted, so the caller does not switch
        // pages mid-recording.
        AppSession.waitFor(myAudio::isShown);
    }

    /**
     * Finds views whose text contains the string (case-insensitively), drops hidden ones and
     * returns the first; it throws if none is shown.
     */
    private static TextView shownText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !v.isShown());
        return (TextView) found.get(0);
    }

    /** A finger's tap on the word where the text view lays it out. */
    private static void tapWord(TextView text, String word) {
        // Uses the first occurrence; getPrimaryHorizontal gives its x within the layout and the
        // total padding shifts it into view coordinates.
        int offset = text.getText().toString().indexOf(word);
        float x = text.getTotalPaddingLeft() + text.getLayout().getPrimaryHorizontal(offset);
        // One pixel below the first line's top, so the word must lie on the first line.
        float y = text.getTotalPaddingTop() + text.getLayout().getLineTop(0) + 1;
        // Down and up share time 0, so the tap has zero duration at the same point.
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /**
     * Starts the book's detail page from a bare host activity and returns the activity that start
     * launched.
     */
    private Activity openDetail(long bookId) throws Exception {
        Activity host = app.open(Activity.class, null);
        PictureBookDetailActivity.startDetailFromContext(host, bookId);
        return app.openNext(host);
    }
}
