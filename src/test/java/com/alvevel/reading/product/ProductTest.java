/*
 * Exercises a published reading from other readers' side: liking it in the book page's list,
 * collecting the book's official reading, and liking and commenting on its detail page by text and
 * by a held voice recording. Each test acts through the views, then reads the server's state back
 * through ProductListLoader, CommentList or PictureBookApi.fetchBookDetail, polling with
 * AppSession.waitFor until the query has ended. Helpers find views by text or by type in the
 * window's view tree.
 */
package com.alvevel.reading.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvevel.reading.R;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.book.data.PictureBookApi;
import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.product.picturebook.CommentList;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductListLoader;
import com.alvevel.ui.widgets.PictureBookLikeButton;

import cn.cydevex.route.Router;
import cn.obvalia.talk.ui.widget.voice.VoiceMessageView;
import cn.weldalor.message.comment.PodcastComment;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A published reading as others meet it: its likes on the book's page, collecting it; its detail, liked and commented. */
@RunWith(RobolectricTestRunner.class)
public class ProductTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void likingAReadingOnTheBooksHotListCountsTheLikeAndTakingItBackRemovesIt() throws Exception {
        app.logIn("13800000002", "tom12345");
        Activity detail = openBook(2);
        // rowOf waits until a shown TextView with the name sits inside a ListView row; the like
        // button is then searched within that row only.
        View row = rowOf(detail, "Lily");
        PictureBookLikeButton like = find(row, PictureBookLikeButton.class);
        // Starts at zero likes; each click toggles, so two clicks bring the count back to "0".
        assertEquals("0", like.getText().toString());

        like.performClick();
        AppSession.waitFor(() -> "1".equals(like.getText().toString()));
        // The listed item must report liked after the first click and a like count of 0 after the
        // second.
        assertTrue(lilysReadingOfTheBall().isLike());

        like.performClick();
        AppSession.waitFor(() -> "0".equals(like.getText().toString()));
        assertEquals(0, lilysReadingOfTheBall().getLikeCount());
    }

    @Test
    public void aWorksDetailShowsItsAuthorAndLikesALikeRaisesThemAndATextCommentIsListed() throws Exception {
        app.logIn("13800000001", "lily1234");
        Activity detail = openWork(201);
        TextView likes = detail.findViewById(R.id.tvPraiseCount);
        AppSession.waitFor(() -> AppSession.shown(detail, "Tom") && AppSession.shown(detail, "My Cat"));
        assertEquals("0", likes.getText().toString());

        // Clicking the count view itself sends the like.
        likes.performClick();
        AppSession.waitFor(() -> "1".equals(likes.getText().toString()));

        EditText input = detail.findViewById(R.id.etInput);
        input.setText("Lovely reading!");
        detail.findViewById(R.id.bnSend).performClick();
        // the input empties once the server has taken the comment
        AppSession.waitFor(() -> input.length() == 0);
        // comments returns item 0, taken as the newest comment, whose content must equal the typed
        // text.
        assertEquals("Lovely reading!", comments(201).getContent());
    }

    @Test
    public void aVoiceCommentHeldOnTheRecordButtonIsUploadedAndListedWithItsLength() throws Exception {
        app.logIn("13800000001", "lily1234");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity detail = openWork(201);
        AppSession.waitFor(() -> AppSession.shown(detail, "Tom"));
        // The voice-control toggle brings up the record button.
        detail.findViewById(R.id.imvVoiceControl).performClick();

        View record = detail.findViewById(R.id.btnRecord);
        // pressed is taken before ACTION_DOWN and released after ACTION_UP, so their difference
        // bounds the hold from above; waiting over 1600 ms from held makes it at least 1.6 s.
        long pressed = System.currentTimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        long held = System.currentTimeMillis();
        AppSession.waitFor(() -> System.currentTimeMillis() - held > 1600);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        long released = System.currentTimeMillis();

        // A shown VoiceMessageView anywhere in the window marks the voice comment as listed.
        AppSession.waitFor(() -> find(detail.getWindow().getDecorView(), VoiceMessageView.class) != null);
        // With, say, 1720 ms between pressed and released the upper bound rounds to 2, so the
        // length must then be exactly 2 seconds.
        PodcastComment voice = comments(201);
        // in whole seconds of the hold, which a busy machine may make longer than asked
        assertTrue(voice.getAudioLength() >= 2 && voice.getAudioLength() <= Math.round((released - pressed) / 1000.0));
        assertTrue(voice.getAudioUrl().contains("/res/up/"));
    }

    /** A work's detail, as its route opens it. */
    private Activity openWork(long productId) throws Exception {
        Activity host = app.open(Activity.class, null);
        // Router.open's result is asserted so an unmatched path fails here rather than in
        // openNext.
        assertTrue(Router.getInstance().open(host, "/picturebook/product/" + productId + "?view=detail"));
        return app.openNext(host);
    }

    /** The work's newest comment as the server lists it now. */
    private static PodcastComment comments(long productId) throws Exception {
        CommentList comments = new CommentList(productId, 1);
        comments.refresh();
        AppSession.waitFor(() -> !comments.isQuerying());
        // Throws if the list is empty.
        return (PodcastComment) comments.itemAt(0);
    }

    @Test
    public void aBooksReadingIsCollectedFromItsPageAndASecondTapTakesItOut() throws Exception {
        app.logIn("13800000002", "tom12345");
        Activity book = openBook(1);
        View collect = book.findViewById(R.id.ivRight2);
        AppSession.waitFor(collect::isShown);

        collect.performClick();
        AppSession.waitFor(() -> book.getString(R.string.add_to_favorites_success)
                .equals(ShadowToast.getTextOfLatestToast()));
        // The collected flag is read from the book detail's official product, independently of the
        // toast.
        assertTrue(officialReadingOf(1).isCollect());

        collect.performClick();
        AppSession.waitFor(() -> book.getString(R.string.remove_from_favorites_success)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(officialReadingOf(1).isCollect());
    }

    /** The book's official reading as the server gives it with the book's page. */
    private static ProductInfo officialReadingOf(long bookId) throws Exception {
        // The reference hands the product from the callback to the test's wait.
        AtomicReference<ProductInfo> official = new AtomicReference<>();
        PictureBookApi.fetchBookDetail(bookId, new PictureBookApi.BookDetailCallback() {
            @Override
            public void onBookDetailLoaded(ProductInfo product, ProductInfo explain, String payTips) {
                official.set(product);
            }

            @Override
            public void onBookDetailFailed(String errorMsg) {
                throw new AssertionError(errorMsg);
            }
        });
        // The wait ends only on a non-null product, so a callback that delivers null never
        // satisfies it.
        AppSession.waitFor(() -> official.get() != null);
        return official.get();
    }

    private Activity openBook(long bookId) throws Exception {
        Activity host = app.open(Activity.class, null);
        PictureBookDetailActivity.startDetailFromContext(host, bookId);
        return app.openNext(host);
    }

    /** The book's published readings as the server lists them now (its hot list). */
    private static ProductInfo lilysReadingOfTheBall() throws Exception {
        // Item 0 is taken as the reading whose like button was clicked.
        ProductListLoader hot = new ProductListLoader(2, 2);
        hot.refresh();
        AppSession.waitFor(() -> !hot.isQuerying());
        return (ProductInfo) hot.itemAt(0);
    }

    /** The list row that shows the text, once the list has loaded it. */
    private static View rowOf(Activity activity, String text) throws Exception {
        ArrayList<View> found = new ArrayList<>();
        AppSession.waitFor(() -> {
            found.clear();
            activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            found.removeIf(v -> !(v instanceof TextView) || !v.isShown() || rowIn(v) == null);
            return !found.isEmpty();
        });
        return rowIn(found.get(0));
    }

    /**
     * Climbs parents until reaching the one whose parent is a ListView and returns it as the row,
     * or null when no ListView is above.
     */
    private static View rowIn(View view) {
        while (view.getParent() instanceof View && !(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view.getParent() instanceof ListView ? view : null;
    }

    /** The first view of the type shown under the root, or null. */
    private static <T extends View> T find(View root, Class<T> type) {
        // A view matches only when shown; the recursion is depth-first in child order, and
        // non-ViewGroup views end it.
        if (type.isInstance(root) && root.isShown()) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
