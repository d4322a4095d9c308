/*
 * Covers the home tab opened on its own by a logged-in user: each entry icon starting its screen,
 * the guide card the server offers opening a picture book and then going away, and the main route
 * starting the main screen. Screens opened through the AppSession rule are closed after each test.
 */
package com.alvevel.reading.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alvevel.reading.R;
import com.alvevel.reading.app.home.ui.HomeActivity;
import com.alvevel.reading.book.ui.PictureBookDetailActivity;
import com.alvevel.reading.book.ui.SearchBookAndUserActivity;
import com.alvevel.reading.discovery.ui.DiscoveryActivity;
import com.alvevel.reading.level.BookDifficultyListActivity;
import com.alvevel.reading.productaudioplay.ui.AlbumListActivity;

import cn.cydevex.route.Router;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home tab: its entries, and the guide card the server offers on it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void theEntriesOpenTheLibraryTheAlbumsDiscoveryAndSearch() throws Exception {
        Activity home = openHome();
        // entries and screens are parallel arrays: the i-th icon must start the i-th screen.
        int[] entries = {R.id.img_picturebook, R.id.img_album, R.id.img_discovery, R.id.imvSearch};
        Class<?>[] screens = {BookDifficultyListActivity.class, AlbumListActivity.class, DiscoveryActivity.class,
                SearchBookAndUserActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // a tap at a time: ButterKnife's listeners take the next one after the looper's turn
            shadowOf(Looper.getMainLooper()).idle();
            home.findViewById(entries[i]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            // When a tap starts nothing, null is compared with the expected name, so the failure
            // names the missing screen instead of throwing on null.
            assertEquals(screens[i].getName(), next == null ? null : next.getComponent().getClassName());
        }
    }

    @Test
    public void theGuideCardShowsOnTheHomePageAndATapOpensWhatItRoutesTo() throws Exception {
        Activity home = openHome();
        // The card is looked up from the decor view, so a card added anywhere in the window
        // counts; it appears only once the server's offer arrives.
        AppSession.waitFor(() -> home.getWindow().getDecorView().findViewById(R.id.img_bg) != null);

        home.getWindow().getDecorView().findViewById(R.id.img_bg).performClick();
        Activity detail = app.openNext(home);
        assertEquals(PictureBookDetailActivity.class, detail.getClass());
        AppSession.waitFor(() -> AppSession.shown(detail, "My Cat"));
        // After the tap, the card must leave the home page.
        AppSession.waitFor(() -> home.getWindow().getDecorView().findViewById(R.id.img_bg) == null);
    }

    @Test
    public void theMainRouteWithoutAnActionOpensTheMainScreen() throws Exception {
        Activity host = app.host();
        // open returns true when a route matches; with no action, /picturebook/main starts
        // MainActivity.
        assertTrue(Router.getInstance().open(host, "/picturebook/main"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    private Activity openHome() throws Exception {
        long lily = app.logIn("13800000001", "lily1234");
        // Opens the home activity on its own, with the logged-in user's id and from_tab set to
        // true in its intent.
        return app.open(HomeActivity.class, new Intent().putExtra("userId", lily).putExtra("from_tab", true));
    }
}
