/*
 * Tests the audio-album screens: the album list opened through its launcher, an album's songs
 * played through the shared PlaylistPlayer and shown by PlayAudioActivity, the playback
 * notification's controls, collecting a song, and the redirect for a VIP album. albumList logs in
 * and waits until the tabs show the albums, and openAlbum and tapAlbum build on it, so every test
 * starts logged in with the list loaded.
 */
package com.alvevel.reading.productaudioplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.cydevex.route.Router;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

import com.alvevel.reading.R;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.productaudioplay.model.PlaylistPlayer;
import com.alvevel.reading.productaudioplay.ui.AlbumListActivity;
import com.alvevel.reading.productaudioplay.ui.PlayAudioActivity;
import com.alvevel.reading.productaudioplay.ui.ProductAudioPlayService;
import com.alvevel.reading.vip.ui.VipProfileActivity;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** The audio albums: the album list, an album's songs as the player's playlist, the collection. */
@RunWith(RobolectricTestRunner.class)
public class AudioAlbumTest {

    @Rule
    public final AppSession app = new AppSession();

    @Test
    public void anAlbumPlaysItsSongsInTurnNextPlaysTheFollowingOneAndTheNotificationsButtonsActOnThePlayer() throws Exception {
        Activity player = openAlbum("Cat songs");
        TextView title = player.findViewById(R.id.tvTitle);
        // The album opens on its first song.
        assertEquals("The cat sits", title.getText().toString());

        // imvRight advances to the next song; the title and VoicePlayer's current url must change
        // together.
        player.findViewById(R.id.imvRight).performClick();
        assertEquals("The cat naps", title.getText().toString());
        assertTrue(VoicePlayer.getInstance().getCurrentUrl().endsWith("/res/song12.wav"));
        // the song plays to its end (the device knows its length) and the album starts over
        AppSession.waitFor(() -> "The cat sits".equals(title.getText().toString()));

        // the system starts the player's service; the notification's next, then pause, is tapped
        Application context = RuntimeEnvironment.getApplication();
        // After the service is created the test reads notification id 100 and inflates its big
        // content view into a throwaway FrameLayout so its buttons can be clicked.
        ServiceController<ProductAudioPlayService> service = Robolectric.buildService(ProductAudioPlayService.class).create();
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(100);
        View panel = notification.bigContentView.apply(context, new FrameLayout(context));
        panel.findViewById(R.id.ivNext).performClick();
        // Idling the main looper runs the work the click posted before the title is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The cat naps", title.getText().toString());
        // On the playing song this click must leave the player not started.
        panel.findViewById(R.id.ivPlay).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PlaylistPlayer.getInstance().isStarted());
        service.destroy();

        // the closed player screen is let go of by the player, which outlives it
        app.close(player);
        // The player's view reference must return null once the activity is closed.
        assertNull(PlaylistPlayer.getInstance().view.get());
    }

    @Test
    public void aCollectedSongIsInTheCollection() throws Exception {
        Activity player = openAlbum("Cat songs");
        // Reads whichever title is current, so the check does not depend on the album's order.
        String song = ((TextView) player.findViewById(R.id.tvTitle)).getText().toString();
        player.findViewById(R.id.imvCollect).performClick();
        AppSession.waitFor(() -> player.getString(R.string.add_to_favorites_success_player)
                .equals(ShadowToast.getTextOfLatestToast()));

        Activity host = app.host();
        assertTrue(Router.getInstance().open(host, "/user/collections"));
        Activity collection = app.openNext(host);
        AppSession.waitFor(() -> AppSession.shown(collection, song));
    }

    @Test
    public void aVipAlbumSendsAUserWhoIsNotVipToTheMemberCentre() throws Exception {
        Activity albums = albumList();
        tapAlbum(albums, "Ball songs");
        // Only the next started activity's class is checked; the VIP screen itself is never
        // opened.
        assertEquals(VipProfileActivity.class.getName(),
                shadowOf(albums).getNextStartedActivity().getComponent().getClassName());
    }

    /** The album list as the home page's album button opens it, the seed's albums in its two tabs. */
    private Activity albumList() throws Exception {
        app.logIn("13800000002", "tom12345");
        Activity host = app.host();
        AlbumListActivity.launcher.launch(host);
        Activity albums = app.openNext(host);
        View tabs = albums.findViewById(R.id.id_stickynavlayout_viewpager);
        AppSession.waitFor(() -> AppSession.shown(tabs, "Cat songs") && AppSession.shown(tabs, "Ball songs")
                && AppSession.shown(tabs, "Books read aloud"));
        return albums;
    }

    /** An album tapped in the list: the player, once its songs are the playlist. */
    private Activity openAlbum(String album) throws Exception {
        Activity albums = albumList();
        tapAlbum(albums, album);
        // The player may start only after the tap's work completes, so this polls until an
        // activity start is recorded.
        AppSession.waitFor(() -> shadowOf(albums).peekNextStartedActivity() != null);
        Activity player = app.openNext(albums);
        assertEquals(PlayAudioActivity.class, player.getClass());
        return player;
    }

    /**
     * Clicks the container beside the first text view in the tabs that matches the album name;
     * throws when none matches.
     */
    private static void tapAlbum(Activity albums, String album) {
        ArrayList<View> found = new ArrayList<>();
        albums.findViewById(R.id.id_stickynavlayout_viewpager).findViewsWithText(found, album, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).findViewById(R.id.container).performClick();
    }
}
