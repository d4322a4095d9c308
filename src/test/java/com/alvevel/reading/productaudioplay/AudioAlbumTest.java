package com.alvevel.reading.productaudioplay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.alvevel.reading.R;
import com.alvevel.reading.app.AppSession;
import com.alvevel.reading.productaudioplay.model.PlaylistPlayer;
import com.alvevel.reading.productaudioplay.ui.AlbumListActivity;
import com.alvevel.reading.productaudioplay.ui.PlayAudioActivity;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The audio albums: an album's songs become the player's playlist. */
@RunWith(RobolectricTestRunner.class)
public class AudioAlbumTest {

    @Rule
    public final AppSession app = new AppSession();

    /** The player outlives the screens (a singleton, as in the app's process): it ends with the test. */
    @After
    public void stopThePlayer() {
        PlaylistPlayer.getInstance().stop();
    }

    @Test
    public void anAlbumOpensThePlayerWithItsSongsAsThePlaylistAndNextPlaysTheFollowingSong() throws Exception {
        app.logIn("13800000002", "tom12345");
        // the device's decoder: every song plays, for longer than the test runs
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        Activity host = app.open(Activity.class, null);
        AlbumListActivity.launcher.launch(host);
        Activity albums = app.openNext(host);
        AppSession.waitFor(() -> AppSession.shown(albums, "Cat songs") && AppSession.shown(albums, "Ball songs"));

        ArrayList<View> found = new ArrayList<>();
        albums.getWindow().getDecorView().findViewsWithText(found, "Cat songs", View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).findViewById(R.id.container).performClick();
        AppSession.waitFor(() -> org.robolectric.Shadows.shadowOf(albums).peekNextStartedActivity() != null);
        Activity player = app.openNext(albums);
        assertEquals(PlayAudioActivity.class, player.getClass());
        TextView title = player.findViewById(R.id.tvTitle);
        AppSession.waitFor(() -> "The cat sits".equals(title.getText().toString()));

        player.findViewById(R.id.imvPlaylist).performClick();
        AppSession.waitFor(() -> AppSession.shown(player.findViewById(R.id.lvList), "The cat naps"));

        player.findViewById(R.id.imvRight).performClick();
        AppSession.waitFor(() -> "The cat naps".equals(title.getText().toString()));
    }
}
