/*
 * Opens the discovery screen for a logged-in user and waits for two entry titles in its list,
 * while another title must stay absent. It then climbs from the "Ball games" text to the list's
 * direct child row and searches that row for the view with a click listener. After clicking it,
 * the next screen must be the picture-book detail page showing The Ball.
 */
package com.alvevel.reading.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.alvevel.reading.R;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.discovery.ui.DiscoveryActivity;

import cn.cydevex.ui.widget.queryview.QueryListView;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The discovery page: the first two entries head it, the rest are rows that open their route. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void theEntriesAfterTheHeadAreListedAndOneOpensWhatItRoutesTo() throws Exception {
        app.logIn("13800000002", "tom12345");
        Activity host = app.open(Activity.class, null);
        DiscoveryActivity.LAUNCHER.openDiscoveryRoute(host);
        Activity discovery = app.openNext(host);
        // The QueryListView wraps the real ListView, whose direct children are the rows.
        ListView list = (ListView) ((QueryListView) discovery.findViewById(R.id.qvDiscovery)).getRefreshableView();

        AppSession.waitFor(() -> AppSession.shown(discovery, "Songs to sing") && AppSession.shown(discovery, "Ball games"));
        // The head entries are not rows of the list, so this title must not be found among the
        // shown ones.
        assertFalse(AppSession.shown(discovery, "Talent show"));

        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, "Ball games", View.FIND_VIEWS_WITH_TEXT);
        View row = found.get(0);
        // Climbing stops at the list's direct child, the whole row.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        // The row itself may carry no listener, so the view that takes the tap is searched for
        // inside it.
        clickable(row).performClick();
        Activity detail = app.openNext(discovery);
        assertEquals(PictureBookDetailActivity.class, detail.getClass());
        AppSession.waitFor(() -> AppSession.shown(detail, "The Ball"));
    }

    /** The row's view that takes the tap (the adapter sets it on the row's container). */
    private static View clickable(View view) {
        // A depth-first search returns the view itself if it has a listener, else the first child
        // subtree that yields one, else null.
        if (view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = clickable(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
