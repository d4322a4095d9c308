/*
 * Opens the video player by its route on a video served by the test server, then checks the length
 * it reads: the total-time label and the seek bar's maximum both reflect the two-second file, and
 * seeking is enabled.
 */
package cn.obvalia.talk.ui.widget.video;

import static cn.obvalia.talk.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.obvalia.talk.ui.Screens;

import com.alvevel.reading.R;
import com.alvevel.reading.app.TestApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The video player opened by its route on a video the server serves. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void aServedVideoPlaysForItsLength() throws Exception {
        // The server's port is read at run time, so the URL is built from it.
        String video = "http://127.0.0.1:" + TestApplication.server().port() + "/res/video1.mp4";
        Activity moment = screens.host();
        // as a video moment's play button opens it
        VideoPlayActivity.openByRoute(moment, video);

        VideoPlayActivity player = screens.follow(moment, VideoPlayActivity.class);
        TextView total = player.findViewById(R.id.tvDurationTotal);
        // waitFor polls until the label is filled, since it starts out empty.
        waitFor(() -> total.getText().length() > 0);
        assertEquals("00:02", total.getText().toString());
        // The seek bar's maximum counts seconds, so a label of 00:02 goes with a maximum of 2.
        assertEquals(2, ((SeekBar) player.findViewById(R.id.seekBar)).getMax());
        assertTrue(player.findViewById(R.id.seekBar).isEnabled());
    }
}
