package cn.obvalia.talk.ui.widget.voice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.cydevex.autoclick.AutoClick;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.utils.LoadingAnimation;

import com.alvevel.reading.R;

/**
 * A single play/pause button for one voice url on the shared VoicePlayer: a click (or
 * performClick) plays the url, or pauses it while it plays. It follows the player only while
 * the player's url is this view's, and tells the action listener of each start, pause, continue
 * and stop.
 */
public class VoiceSimpleControlView extends FrameLayout implements VoicePlayer.StatusListener,
        VoiceTarget {

    private final ImageView playButton;
    private final ImageView loadingView;
    private String uriTag;
    private VoiceActionListener actionListener;

    public VoiceSimpleControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        playButton = new ImageView(context);
        playButton.setImageResource(R.drawable.bg_voice_play);
        addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        loadingView = new ImageView(context);
        loadingView.setImageResource(R.drawable.player_loading_small);
        loadingView.setVisibility(GONE);
        addView(loadingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                toggle();
            }
        });
    }

    /**
     * Binds the view to url, picking up the player's state when it already holds that url.
     */
    public void setData(String url) {
        VoicePlayer player = VoicePlayer.getInstance();
        if (uriTag != null && !uriTag.equals(url)) {
            player.unregisterListener(uriTag, this);
        }
        uriTag = url;
        if (url != null && url.equals(player.getCurrentUrl())) {
            player.registerListener(uriTag, this);
            showState(player.getState());
        } else {
            showState(PlayState.kIdle);
        }
    }

    public String getUriTag() {
        return uriTag;
    }

    public void setOnVoicePlayerActionListener(VoiceActionListener listener) {
        actionListener = listener;
    }

    @Override
    public void onStatusChanged(PlayState state) {
        showState(state);
        if (actionListener == null) {
            return;
        }
        switch (state) {
            case kPlaying:
                // Position 0 is a fresh start; any other position a continue after a pause.
                actionListener.onVoiceAction(this, VoicePlayer.getInstance().getCurrentPositionSeconds() == 0
                        ? VoiceAction.kStart : VoiceAction.kContinue);
                break;
            case kPause:
                actionListener.onVoiceAction(this, VoiceAction.kPause);
                break;
            case kIdle:
                actionListener.onVoiceAction(this, VoiceAction.kStop);
                break;
            default:
                break;
        }
    }

    private void toggle() {
        if (uriTag == null) {
            return;
        }
        VoicePlayer player = VoicePlayer.getInstance();
        if (player.getState() == PlayState.kPlaying && uriTag.equals(player.getCurrentUrl())) {
            player.pause();
        } else {
            player.registerListener(uriTag, this);
            player.play(getContext(), uriTag);
        }
    }

    private void showState(PlayState state) {
        loadingView.clearAnimation();
        if (state == PlayState.kPreparing) {
            playButton.setVisibility(GONE);
            loadingView.setVisibility(VISIBLE);
            loadingView.startAnimation(LoadingAnimation.getSpinAnimation());
            return;
        }
        loadingView.setVisibility(GONE);
        playButton.setVisibility(VISIBLE);
        playButton.setImageResource(state == PlayState.kPlaying ? R.drawable.bg_voice_stop : R.drawable.bg_voice_play);
    }

    /**
     * A row scrolled away stops following the player; playback itself goes on while another view
     * holds the url.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (uriTag != null) {
            VoicePlayer.getInstance().unregisterListener(uriTag, this);
        }
    }
}
