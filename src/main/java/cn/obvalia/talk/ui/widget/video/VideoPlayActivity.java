/*
 * Plays one video file or URI full screen with a MediaPlayer drawn into a SurfaceView, with a
 * play/pause button, a seek bar and elapsed and total time labels. The path arrives as the
 * "video_path" extra. initData builds the player, and initViews attaches the surface and starts
 * asynchronous preparation. onPrepared then sizes the surface to the video's aspect ratio, hides
 * the loading spinner and starts playback. While playing, a Handler runnable refreshes the labels
 * and seek bar twice a second, and the seek bar counts whole seconds. onDestroy releases the
 * player and stops that refresh loop.
 */
package cn.obvalia.talk.ui.widget.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.Logger;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.TimeFormatter;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

import com.alvevel.reading.R;
import com.alvevel.reading.util.ActivityUtils;

import java.io.IOException;

public class VideoPlayActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Opens this screen through the Router under "/app/play/video" and passes the path as "path".
     * Does nothing when no Activity can be resolved from the context.
     */
    public static void openByRoute(Context context, String path) {
        Activity activity = ActivityUtils.getActivity(context);
        if (activity == null) {
            return;
        }

        Params params = new Params();
        params.put("path", path);
        Router.getInstance().open(activity, "/app/play/video", params);
    }

    /**
     * Starts this activity directly with the path under "video_path", the key that initData reads.
     */
    public static void launch(Context context, String path) {
        Intent i = new Intent(context, VideoPlayActivity.class);
        i.putExtra("video_path", path);
        context.startActivity(i);
    }

    private ImageView closeButton;
    private ImageView playPauseButton;
    private SeekBar seekBar;
    private SurfaceView surfaceView;
    private ImageView maskView;
    private ImageView loadingView;
    private TextView totalDurationView;
    private TextView currentDurationView;

    private MediaPlayer mediaPlayer;
    private final Handler handler = new Handler();
    /**
     * Set only when the user pauses through the button. startPlayback and onCompletion clear it,
     * so togglePlayback can tell a user pause from a finished video.
     */
    private boolean paused;

    private String videoPath;

    /**
     * Refreshes the labels and seek bar, then re-posts itself every 500 ms until onCompletion or
     * onDestroy removes it. Each call to startPlayback posts it again.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            handler.postDelayed(progressRunnable, 500);
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_video_player;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the screen on for as long as this window is shown, so the screen timeout does not
        // interrupt playback.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // Stops the shared voice player so a voice message does not play over the video.
        VoicePlayer.getInstance().stop();
    }

    @Override
    protected boolean initData() {
        // An empty or missing path returns false and no player is created. initViews and
        // registerListeners dereference mediaPlayer, so they rely on this method having returned
        // true.
        videoPath = getIntent().getStringExtra("video_path");
        if (TextUtils.isEmpty(videoPath)) {
            return false;
        }
        mediaPlayer = new MediaPlayer();
        return true;
    }

    @Override
    protected void getViews() {
        closeButton = (ImageView) findViewById(R.id.imvClose);
        playPauseButton = (ImageView) findViewById(R.id.imvPlayOrPause);
        seekBar = (SeekBar) findViewById(R.id.seekBar);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        maskView = (ImageView) findViewById(R.id.imvVideoMask);
        loadingView = (ImageView) findViewById(R.id.imvLoading);
        totalDurationView = (TextView) findViewById(R.id.tvDurationTotal);
        currentDurationView = (TextView) findViewById(R.id.tvDurationCurrent);
    }

    @Override
    protected void initViews() {
        showLoading();
        // The player can only draw once the surface exists, so the display is attached in
        // surfaceCreated and detached when the surface goes away. Preparation below may begin
        // before the surface is ready.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // mediaPlayer is null here once onDestroy has released it.
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
            }
        });
        setSource(Uri.parse(videoPath));
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // The player never got a data source, so there is nothing to stop.
            }
            // Releasing frees the native player. Nulling the field lets surfaceDestroyed and
            // updateVideoSize see that it is gone.
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Without this, a pending runnable would call updateProgress on the nulled player.
        handler.removeCallbacks(progressRunnable);
        super.onDestroy();
    }

    @Override
    protected void registerListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                finish();
            }
        });
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                togglePlayback();
            }
        });
        seekBar.setOnSeekBarChangeListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @AutoClick
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        ClickTracker.reportClick(seekBar);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // The seek bar counts seconds, so the position is scaled to milliseconds: dragging to
            // 30 seeks to 30000 ms. Only user changes seek, because updateProgress also moves the
            // bar.
            mediaPlayer.seekTo(seekBar.getProgress() * 1000);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Logger.debug("onPrepared");
        // The video dimensions are known from this point, so the surface can be sized now.
        updateVideoSize();
        maskView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        loadingView.clearAnimation();
        // The maximum is the duration in whole seconds, truncated: a 95,400 ms video gives a
        // maximum of 95.
        seekBar.setMax(mediaPlayer.getDuration() / 1000);
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Cleared so that the next button press takes the replay branch of togglePlayback.
        paused = false;
        // One last refresh so the labels show the final position before the refresh loop is
        // removed.
        updateProgress();
        playPauseButton.setImageResource(R.drawable.btn_play_white);
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        updateProgress();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Logger.error("onError:" + what);

        // Timeout, server-died and I/O errors are reported as network problems. Any other code
        // gets the generic message.
        if (what == MediaPlayer.MEDIA_ERROR_TIMED_OUT || what == MediaPlayer
                .MEDIA_ERROR_SERVER_DIED
                || what == MediaPlayer.MEDIA_ERROR_IO) {
            ToastUtil.show(R.string.playback_error_network);
        } else {
            ToastUtil.show(R.string.playback_error);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Handles three cases. After a user pause it resumes. While playing it pauses and records the
     * pause. Otherwise, as after completion, it starts again, and MediaPlayer then plays from the
     * beginning.
     */
    private void togglePlayback() {
        if (paused) {
            Logger.debug("play");
            startPlayback();
        } else {
            if (mediaPlayer.isPlaying()) {
                Logger.debug("pause");
                mediaPlayer.pause();
                paused = true;
                playPauseButton.setImageResource(R.drawable.btn_play_white);
            } else {
                Logger.debug("replay");
                playPauseButton.setImageResource(R.drawable.btn_pause_white);
                startPlayback();
            }
        }
    }

    /**
     * prepareAsync returns at once, and onPrepared starts playback later. Until then the controls
     * stay disabled and the spinner shows; startPlayback re-enables them. If the source cannot be
     * set, an error is shown and the screen closes before preparation is requested.
     */
    private void setSource(Uri uri) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.setDataSource(this, uri);
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtil.show(R.string.playback_error);
            finish();
            return;
        }

        mediaPlayer.prepareAsync();
        playPauseButton.setEnabled(false);
        seekBar.setEnabled(false);
        showLoading();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen width and height swap on rotation, so the surface is fitted again.
        updateVideoSize();
    }

    /**
     * Fits the surface inside the screen at the video's aspect ratio, centred. A 1920x1080 video
     * on a 1080x1920 screen has ratio 1.78 against 0.56, so it fills the width: 1080 wide and 1080
     * / 1.78 = 607 high. A 720x1280 video on a 1920x1080 screen has ratio 0.56 against 1.78, so it
     * fills the height: 1080 * 0.5625 = 607 wide and 1080 high.
     */
    private void updateVideoSize() {
        if (mediaPlayer == null || surfaceView == null) {
            return;
        }

        int videoWidth = mediaPlayer.getVideoWidth();
        int videoHeight = mediaPlayer.getVideoHeight();

        int visibleWidth = DisplayUtil.getScreenWidth(this);
        int visibleHeight = DisplayUtil.getScreenHeight(this);

        // A zero height means the size is not known yet or there is no video track. Returning here
        // avoids dividing by zero.
        if (videoHeight == 0
                || visibleHeight == 0) {
            return;
        }

        float videoRatio = (float) videoWidth / (float) videoHeight;
        float visibleRatio = (float) visibleWidth / (float) visibleHeight;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
        layoutParams.gravity = Gravity.CENTER;
        if (videoRatio < visibleRatio) {
            layoutParams.width = (int) (visibleHeight * videoRatio);
            layoutParams.height = visibleHeight;
        } else {
            layoutParams.width = visibleWidth;
            layoutParams.height = (int) (visibleWidth / videoRatio);
        }

        surfaceView.setLayoutParams(layoutParams);
    }

    /**
     * This is also where the controls become usable after preparation and where the refresh loop
     * starts.
     */
    private void startPlayback() {
        Logger.debug("play");
        paused = false;
        playPauseButton.setEnabled(true);
        seekBar.setEnabled(true);
        mediaPlayer.start();
        playPauseButton.setImageResource(R.drawable.btn_pause_white);
        handler.postDelayed(progressRunnable, 500);
    }

    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate_infinite);
        animation.setInterpolator(new LinearInterpolator());
        loadingView.startAnimation(animation);
    }

    /**
     * Both values are truncated to whole seconds, which matches the seek bar units set in
     * onPrepared.
     */
    private void updateProgress() {
        final int totalSeconds = mediaPlayer.getDuration() / 1000;
        final int currentSeconds = mediaPlayer.getCurrentPosition() / 1000;
        totalDurationView.setText(TimeFormatter.formatClock(totalSeconds));
        currentDurationView.setText(TimeFormatter.formatClock(currentSeconds));
        seekBar.setProgress(currentSeconds);
    }
}
