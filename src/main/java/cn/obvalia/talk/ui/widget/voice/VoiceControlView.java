/*
 * Shows a compact voice player bar for one audio item driven by the shared VoicePlayer singleton:
 * a play/pause button, loading spinner, seek bar, elapsed and total time, and an optional play
 * count. setVoice binds a view to its audio, and each check compares VoicePlayer's current URL
 * with that uriTag. Several views can therefore share one player while only the matching one
 * reacts. Player state arrives through onStatusChanged. Position comes from a Timer ticking every
 * 500 ms on its own thread, which hands off to a Handler that moves the seek bar. Dragging
 * suspends the ticks and seeks the player on release.
 */
package cn.obvalia.talk.ui.widget.voice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.TimeFormatter;

import com.alvevel.reading.R;

import java.util.Timer;
import java.util.TimerTask;

public class VoiceControlView extends FrameLayout implements VoicePlayer.StatusListener,
        VoiceTarget {

    private ImageView playButton;
    private ImageView loadingView;
    private TextView durationText;
    private TextView progressText;
    private SeekBar progressBar;

    private TextView playCountText;

    private RotateAnimation loadingAnimation;

    /**
     * Length of the bound voice in seconds, as given to setVoice.
     */
    private int duration;

    /**
     * Seek bar maximum. It is 100 until setVoice runs, then equals duration, so progress is
     * counted in seconds.
     */
    private int maxProgress = 100;

    private Timer progressTimer;

    private String uriTag;

    private VoiceActionListener actionListener;

    /**
     * Receives the Timer's message 1000 on the Handler's own thread rather than the Timer thread,
     * so the bar can be touched there. If another URL has become current, the timer is cancelled
     * instead of moving this bar.
     */
    @SuppressLint("HandlerLeak")
    private final Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                if (VoicePlayer.getInstance().getCurrentUrl().equals(uriTag)) {
                    setProgress(VoicePlayer.getInstance().getCurrentPositionSeconds());
                } else if (progressTimer != null) {
                    progressTimer.cancel();
                    progressTimer = null;
                }
            }
        }
    };

    /**
     * Scales seconds to bar units. With maxProgress equal to duration this is just currentSeconds:
     * 30 s of 90 gives 90 * 30 / 90 = 30. Math.max guards a zero duration, which yields 0.
     */
    private void setProgress(int currentSeconds) {
        progressBar.setProgress(maxProgress * currentSeconds / Math.max(duration, 1));
    }

    public VoiceControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        // Inflated without a parent, then given an explicit full-width layout 40 dp high.
        View rootView = LayoutInflater.from(context)
                .inflate(R.layout.view_voice_control, null);
        FrameLayout.LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                DisplayUtil.dpToPx(40, getContext()));
        rootView.setLayoutParams(layoutParams);
        playCountText = (TextView) rootView.findViewById(R.id.tvListenCount);
        playButton = (ImageView) rootView.findViewById(R.id.imvController);
        loadingView = (ImageView) rootView.findViewById(R.id.imvLoading);
        durationText = (TextView) rootView.findViewById(R.id.tvTimeLength);
        progressText = (TextView) rootView.findViewById(R.id.tvProgress);
        progressBar = (SeekBar) rootView.findViewById(R.id.sbProgress);
        progressBar.setMax(maxProgress);
        addView(rootView);

        initAnimation();
        loadingView.setVisibility(GONE);

        playButton.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                // Pauses only when this view's own audio is playing. Any other case, including
                // another voice playing or this one paused, asks the player to play this tag.
                if (VoicePlayer.getInstance().getState() == PlayState.kPlaying
                        && VoicePlayer.getInstance().getCurrentUrl().equals(uriTag)) {
                    pause();
                } else {
                    play();
                }
            }
        });
        playButton.setImageResource(R.drawable.bg_voice_play);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // After setVoice a progress value is a number of seconds, so this label shows
                // elapsed time.
                progressText.setText(TimeFormatter.formatDurationPadded(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Timer ticks would move the thumb from under the user's finger, so they stop
                // while dragging.
                if (progressTimer != null) {
                    progressTimer.cancel();
                    progressTimer = null;
                }
            }

            @AutoClick
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ClickTracker.reportClick(seekBar);

                // Dragging a view whose audio is not current moves only its bar and label.
                // Otherwise bar units are turned back into seconds: progress 45 with duration 90
                // and maxProgress 90 seeks to 45 * 90 / 90 = 45.
                if (VoicePlayer.getInstance().getCurrentUrl().equals(uriTag)) {
                    startProgressTimer();
                    VoicePlayer.getInstance().seekToSeconds(progressBar.getProgress() * duration
                            / Math.max(maxProgress, 1));
                }
            }
        });
        playCountText.setVisibility(GONE);
    }

    private void initAnimation() {
        loadingAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingAnimation.setDuration(1000);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Any running timer is cancelled first, so at most one timer ticks for this view. The first
     * tick comes after 500 ms, then one every 500 ms.
     */
    private void startProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        progressTimer = new Timer();
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                progressHandler.sendEmptyMessage(1000);
            }
        }, 500, 500);
    }

    /**
     * Restores the look from the player's present state. If this item is playing, the view shows
     * the stop icon and resumes ticking. If it is preparing, the view shows the spinner. If it is
     * current in any other state, the view shows play at the current position. In those three
     * cases the view registers as a listener. When another item is current, it unregisters for
     * this tag and shows play.
     */
    public void setVoice(String uriTag, int seconds) {
        this.uriTag = uriTag;
        duration = seconds;
        maxProgress = duration;
        progressBar.setMax(maxProgress);
        setProgress(0);
        durationText.setText(TimeFormatter.formatDurationPadded(seconds));

        if (VoicePlayer.getInstance().getState() == PlayState.kPlaying
                && VoicePlayer.getInstance().getCurrentUrl().equals(uriTag)) {
            VoicePlayer.getInstance().registerListener(this.uriTag, this);
            playButton.setImageResource(R.drawable.bg_voice_stop);
            startProgressTimer();
        } else if (VoicePlayer.getInstance().getState() == PlayState.kPreparing
                && VoicePlayer.getInstance().getCurrentUrl().equals(uriTag)) {
            VoicePlayer.getInstance().registerListener(this.uriTag, this);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startAnimation(loadingAnimation);
        } else if (VoicePlayer.getInstance().getCurrentUrl().equals(uriTag)) {
            VoicePlayer.getInstance().registerListener(this.uriTag, this);
            playButton.setImageResource(R.drawable.bg_voice_play);
            setProgress(VoicePlayer.getInstance().getCurrentPositionSeconds());
        } else {
            VoicePlayer.getInstance().unregisterListener(this.uriTag, this);
            playButton.setImageResource(R.drawable.bg_voice_play);
        }
    }

    @Override
    public void onStatusChanged(PlayState playState) {
        // Each change first clears the spinner and shows the button, so only the preparing branch
        // brings the spinner back.
        loadingView.clearAnimation();
        playButton.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        // A state with no case here only gets the reset above.
        switch (playState) {
            case kPlaying: {
                playButton.setImageResource(R.drawable.bg_voice_stop);
                // Position 0 tells a fresh start from a resume, which are reported as kStart and
                // kContinue.
                if (VoicePlayer.getInstance().getCurrentPositionSeconds() == 0) {
                    if (actionListener != null) {
                        actionListener.onVoiceAction(this, VoiceAction.kStart);
                    }
                } else {
                    if (actionListener != null) {
                        actionListener.onVoiceAction(this, VoiceAction.kContinue);
                    }
                }
            }
            break;
            case kPause: {
                playButton.setImageResource(R.drawable.bg_voice_play);
                if (actionListener != null) {
                    actionListener.onVoiceAction(this, VoiceAction.kPause);
                }
            }
            break;
            case kPreparing: {
                loadingView.setVisibility(View.VISIBLE);
                loadingView.startAnimation(loadingAnimation);
            }
            break;
            case kIdle: {
                playButton.setImageResource(R.drawable.bg_voice_play);
                if (actionListener != null) {
                    actionListener.onVoiceAction(this, VoiceAction.kStop);
                }
            }
            break;
        }
    }

    public String getUriTag() {
        return uriTag;
    }

    private void play() {
        VoicePlayer.getInstance().registerListener(uriTag, this);
        VoicePlayer.getInstance().play(getContext(), uriTag);
        startProgressTimer();
    }

    private void pause() {
        VoicePlayer.getInstance().pause();
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Stops listening and ticking for this view. It does not stop the player itself.
     */
    private void stop() {
        VoicePlayer.getInstance().unregisterListener(uriTag, this);
        playButton.setImageResource(R.drawable.bg_voice_play);
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * A count of zero or less hides the label.
     */
    public void setPlayCount(int count) {
        if (count > 0) {
            playCountText.setVisibility(VISIBLE);
            playCountText.setText(count + "");
        } else {
            playCountText.setVisibility(GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters and stops the timer so the player no longer reports to a detached view.
        // Playback itself is left running.
        stop();
    }

    public void setOnVoicePlayerActionListener(VoiceActionListener listener) {
        actionListener = listener;
    }

}
