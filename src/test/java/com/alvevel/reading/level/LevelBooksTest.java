/*
 * Walks the difficulty library, a ViewPager of DifficultyBooksDetailFragment pages found by the
 * tag FragmentPagerAdapter gives each page. books reads the BookInfo titles from a page's grid
 * adapter, and page finds the fragment. model reads the page's private bookListModel by reflection
 * so the test can wait for a filter's query. One test checks each page's own titles and the
 * header. The other listens to a book to the end, waits for the finish event on EventBus, then
 * checks the listened mark and the not-listened filter.
 */
package com.alvevel.reading.level;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import com.alvevel.reading.R;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.level.model.LevelBookList;

import cn.cydevex.EnumValue;
import cn.cydevex.route.Router;

import com.alvevel.reading.product.picturebook.ProductManager;
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library by difficulty: each difficulty's page shows its books, marked as the user used them. */
@RunWith(RobolectricTestRunner.class)
public class LevelBooksTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void eachDifficultysPageShowsItsOwnBooks() throws Exception {
        app.logIn("13800000003", "wang1234");
        Activity host = app.open(Activity.class, null);
        Router.getInstance().open(host, "/picturebook/difficulty/list");
        FragmentActivity library = (FragmentActivity) app.openNext(host);
        ViewPager pager = library.findViewById(R.id.viewpager);

        // The first page's titles appear only after its query returns, so the wait comes before
        // the exact match.
        AppSession.waitFor(() -> !books(library, pager.getCurrentItem()).isEmpty());
        assertEquals(Collections.singletonList("My Cat"), books(library, pager.getCurrentItem()));

        // Moving one page on loads the next difficulty, whose only book differs.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        AppSession.waitFor(() -> !books(library, pager.getCurrentItem()).isEmpty());
        assertEquals(Collections.singletonList("The Ball"), books(library, pager.getCurrentItem()));
        // the header names the page swiped to, not the one before
        assertEquals(library.getString(R.string.book_list_title, "B"),
                ((TextView) library.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void aBookListenedToTheEndIsMarkedListenedInTheLibrary() throws Exception {
        app.logIn("13800000003", "wang1234");
        Activity host = app.open(Activity.class, null);
        // heard from the start: the page audio plays and may turn the pages by itself
        ListenFinish finished = new ListenFinish();
        // Registering before the pages open catches the finish event even if the audio ends the
        // book first.
        EventBus.getDefault().register(finished);
        try {
            ReadingPagesBaseActivity.openListeningPages(host, 1, BookInfo.ScreenType.Horizontal);
            Activity listening = app.openNext(host);
            ViewPager pages = listening.findViewById(R.id.viewPager);
            AppSession.waitFor(() -> pages.getAdapter() != null);
            // Setting each page in turn, from 1 to the last, walks the book to the end; the event,
            // not the page, ends the wait.
            for (int i = 1; i < pages.getAdapter().getCount(); i++) {
                pages.setCurrentItem(i);
            }
            AppSession.waitFor(finished.seen::get);
        } finally {
            // Unregistering in finally takes the listener off the default bus even when a wait
            // fails.
            EventBus.getDefault().unregister(finished);
        }

        Router.getInstance().open(host, "/picturebook/difficulty/list");
        FragmentActivity library = (FragmentActivity) app.openNext(host);
        ViewPager pager = library.findViewById(R.id.viewpager);
        AppSession.waitFor(() -> !books(library, pager.getCurrentItem()).isEmpty());
        GridView grid = page(library, pager.getCurrentItem()).getView().findViewById(R.id.gridview);
        AppSession.waitFor(() -> grid.getChildCount() > 0);
        // The listened mark is the selected state of imvListen, while imvRead stays unselected
        // since the book was only heard.
        assertTrue(grid.getChildAt(0).findViewById(R.id.imvListen).isSelected());
        assertFalse(grid.getChildAt(0).findViewById(R.id.imvRead).isSelected());

        // the "not listened" filter leaves the book out, and keeps the next level's unheard one
        ((BookDifficultyListActivity) library).onFilterSelected(library.getString(R.string.read_unread));
        // Both the current and the next page query again under the filter, and each list's query
        // must finish before titles are read.
        for (int position : new int[] {pager.getCurrentItem(), pager.getCurrentItem() + 1}) {
            LevelBookList list = model(library, position);
            AppSession.waitFor(() -> !list.isQuerying());
        }
        assertEquals(Collections.emptyList(), books(library, pager.getCurrentItem()));
        assertEquals(Collections.singletonList("The Ball"), books(library, pager.getCurrentItem() + 1));
    }

    /** The page's own list of books. */
    private static LevelBookList model(FragmentActivity library, int position) throws Exception {
        // Reflection reaches the private field, so renaming bookListModel breaks this test when it
        // runs, not when it compiles.
        Field field = DifficultyBooksDetailFragment.class.getDeclaredField("bookListModel");
        field.setAccessible(true);
        return (LevelBookList) field.get(page(library, position));
    }

    /** Hears the app's event for a book listened to the end (the server has taken it then). */
    public static class ListenFinish {
        final AtomicBoolean seen = new AtomicBoolean();

        public void onEventMainThread(EnumValue event) {
            // compareAndSet from false keeps the flag once it is true, so later events of other
            // types cannot clear it.
            seen.compareAndSet(false, event.getType() == ProductManager.ProductEvent.ProductListenFinish);
        }
    }

    private static Fragment page(FragmentActivity library, int position) {
        ViewPager pager = library.findViewById(R.id.viewpager);
        // FragmentPagerAdapter tags each page android:switcher:<pager id>:<position>, and a page
        // not yet created gives null.
        return library.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    /** The titles of the books in the grid of the difficulty page at the position. */
    private static List<String> books(FragmentActivity library, int position) {
        Fragment page = page(library, position);
        List<String> titles = new ArrayList<>();
        // A missing page, view, grid or adapter gives an empty list, which the waits read as not
        // loaded yet.
        GridView grid = page == null || page.getView() == null ? null : page.getView().findViewById(R.id.gridview);
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            // Only BookInfo items count, so any other adapter item is skipped.
            if (item instanceof BookInfo) {
                titles.add(((BookInfo) item).getTitle());
            }
        }
        return titles;
    }
}
