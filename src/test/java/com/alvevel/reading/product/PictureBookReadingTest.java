package com.alvevel.reading.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.alvevel.reading.R;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductListLoader;
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Reading a picture book: listening page by page, recording its pages and publishing (and the
 * refusals on the way), the VIP lock on a VIP book's pages.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureBookReadingTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void listeningFromTheDetailPageTurnsThePagesToTheEndAndMarksTheBookListened() throws Exception {
        app.logIn("13800000001", "lily1234");
        Activity detail = openDetail(2);
        AppSession.waitFor(() -> AppSession.shown(detail, "The Ball"));

        detail.findViewById(R.id.ibListenProduct).performClick();
        Activity listening = app.openNext(detail);
        ViewPager pager = listening.findViewById(R.id.viewPager);
        AppSession.waitFor(() -> pager.getAdapter() != null && AppSession.shown(listening, "A red ball."));
        assertEquals(3 + 1, pager.getAdapter().getCount());

        for (int i = 1; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
        }
        AppSession.waitFor(() -> detail.findViewById(R.id.ibListenProduct).isSelected());
    }

    @Test
    public void recordingEveryPageAndPublishingPutsTheProductOnTheBooksNewestList() throws Exception {
        long tom = app.logIn("13800000002", "tom12345");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity detail = openDetail(1);
        AppSession.waitFor(() -> AppSession.shown(detail, "My Cat"));

        detail.findViewById(R.id.ibReadProduct).performClick();
        Activity reading = app.openNext(detail);
        ViewPager pager = reading.findViewById(R.id.viewPager);
        AppSession.waitFor(() -> pager.getAdapter() != null);
        long[] pageIds = {101, 102, 103};
        for (int i = 0; i < pageIds.length; i++) {
            pager.setCurrentItem(i);
            record(reading, pageIds[i]);
        }
        pager.setCurrentItem(pageIds.length);
        reading.findViewById(R.id.btnSubmitNew).performClick();
        AppSession.waitFor(() -> detail.findViewById(R.id.ibReadProduct).isSelected());
        assertEquals(reading.getString(R.string.read_publish_success), ShadowToast.getTextOfLatestToast());

        ProductListLoader newest = new ProductListLoader(3, 1);
        newest.refresh();
        AppSession.waitFor(() -> !newest.isQuerying());
        assertEquals(1, newest.itemCount());
        assertEquals(tom, ((ProductInfo) newest.itemAt(0)).getUid());
    }

    @Test
    public void publishingBeforeEveryPageIsRecordedIsRefusedWithTheServersReason() throws Exception {
        long tom = app.logIn("13800000002", "tom12345");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity host = app.open(Activity.class, null);
        ReadingPagesBaseActivity.openVerticalReading(host, 2, BookInfo.ScreenType.Horizontal);
        Activity reading = app.openNext(host);
        ViewPager pager = reading.findViewById(R.id.viewPager);
        AppSession.waitFor(() -> pager.getAdapter() != null);
        record(reading, 201);

        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        reading.findViewById(R.id.btnSubmitNew).performClick();
        AppSession.waitFor(() -> "还有页面没有录完".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(reading.findViewById(R.id.btnSubmitNew).isShown());
        ProductListLoader newest = new ProductListLoader(3, 2);
        newest.refresh();
        AppSession.waitFor(() -> !newest.isQuerying());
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
        AppSession.waitFor(() -> !myAudio.isShown());

        touch(button);
        View alert = reading.getWindow().getDecorView().findViewById(R.id.bnConfirm);
        if (alert != null && alert.isShown()) {
            alert.performClick();
        }
        File file = new File(reading.getCacheDir(), "audio/picturebook_page_301.amr");
        AppSession.waitFor(file::exists);
        Files.write(file.toPath(), new byte[] {'#', '!', 'A', 'M', 'R', '\n'});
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

        assertEquals(2 + 1, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        AppSession.waitFor(() -> listening.findViewById(R.id.tvUpgrade) != null
                && listening.findViewById(R.id.tvUpgrade).isShown());
        assertFalse(AppSession.shown(listening, "The cat runs."));
    }

    /**
     * Records the current page with its record button, as a reader would. Robolectric's
     * MediaRecorder writes nothing, so the test puts the bytes a microphone would have given in
     * the recorder's file.
     */
    private static void record(Activity reading, long pageId) throws Exception {
        View button = reading.findViewById(R.id.btnRecord);
        View myAudio = reading.findViewById(R.id.btnAudioMy);
        AppSession.waitFor(() -> !myAudio.isShown());
        touch(button);
        View alert = reading.getWindow().getDecorView().findViewById(R.id.bnConfirm);
        if (alert != null && alert.isShown()) {
            alert.performClick();
        }
        File file = new File(reading.getCacheDir(), "audio/picturebook_page_" + pageId + ".amr");
        AppSession.waitFor(file::exists);
        Files.write(file.toPath(), new byte[] {'#', '!', 'A', 'M', 'R', '\n', 0x3c, 0x48});
        long started = System.currentTimeMillis();
        AppSession.waitFor(() -> System.currentTimeMillis() - started > 600);
        touch(button);
        AppSession.waitFor(myAudio::isShown);
    }

    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private Activity openDetail(long bookId) throws Exception {
        Activity host = app.open(Activity.class, null);
        PictureBookDetailActivity.startDetailFromContext(host, bookId);
        return app.openNext(host);
    }
}
