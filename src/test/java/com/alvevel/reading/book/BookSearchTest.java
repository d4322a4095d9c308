/*
 * Drives the book-and-user search screen in a logged-in session. Each word typed into the input
 * field is checked in the same way: the test waits until the expected titles or names appear, then
 * asserts that some others do not. The last word's book row is clicked. The next started activity
 * must be the picture-book detail page showing that title.
 */
package com.alvevel.reading.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.alvevel.reading.R;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.book.ui.SearchBookAndUserActivity;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Searching books by title and users by name (a blank word sends nothing); a found book opens its page. */
@RunWith(RobolectricTestRunner.class)
public class BookSearchTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void aWordFindsTheBooksAndUsersThatHaveItAndAFoundBookOpensItsPage() throws Exception {
        app.logIn("13800000002", "tom12345");
        Activity host = app.open(Activity.class, null);
        SearchBookAndUserActivity.openSearchPage(host);
        Activity search = app.openNext(host);
        EditText field = search.getWindow().getDecorView().findViewById(R.id.etInput);

        // a blank key is not sent (the stand-in would answer every title with a space in it)
        field.setText(" ");
        // A blank key gives nothing to wait for, so the test lets a fixed 1.5 seconds pass and
        // then checks that no result appeared; a condition wait could only prove that something
        // showed up.
        long later = System.currentTimeMillis() + 1500;
        AppSession.waitFor(() -> System.currentTimeMillis() > later);
        assertFalse(AppSession.shown(search, "My Cat"));

        field.setText("cat");
        AppSession.waitFor(() -> AppSession.shown(search, "My Cat") && AppSession.shown(search, "Cat and Ball"));
        // The "cat" results must leave out a title without that word, so the screen filters its
        // results rather than listing every book.
        assertFalse(AppSession.shown(search, "The Ball"));

        field.setText("lil");
        AppSession.waitFor(() -> AppSession.shown(search, "Lily"));
        // The new word replaces the old results, and the earlier book is no longer shown.
        assertFalse(AppSession.shown(search, "My Cat"));

        field.setText("ball");
        AppSession.waitFor(() -> AppSession.shown(search, "The Ball"));
        ArrayList<View> found = new ArrayList<>();
        // The match holds only the title text; its parent is the row that takes the click, so the
        // click goes to the parent.
        search.findViewById(R.id.vgBookContent).findViewsWithText(found, "The Ball", View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        Activity detail = app.openNext(search);
        assertEquals(PictureBookDetailActivity.class, detail.getClass());
        AppSession.waitFor(() -> AppSession.shown(detail, "The Ball"));
    }
}
