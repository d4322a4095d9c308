/*
 * Draws a chat-style voice message bubble, aligned left or right by a layout attribute. Its
 * divider grows with the message length, and its status icon cycles through three frames while its
 * audio plays. Tapping the bubble stops this item if it is playing and otherwise asks the shared
 * VoicePlayer to play it. setVoice binds the view to a uriTag and restores the spinner or
 * animation from the player's present state, and onStatusChanged keeps them in step afterwards.
 * The frame animation runs on a lazily created Handler and steps every 200 ms while the player
 * reports kPlaying.
 */
package cn.obvalia.talk.ui.widget.voice;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.TimeFormatter;

import com.alvevel.reading.R;

public class VoiceMessageView extends FrameLayout implements VoicePlayer.StatusListener,
        VoiceTarget {

    /**
     * Shared singleton. Each check compares its current URL with uriTag to decide whether a state
     * applies to this bubble.
     */
    private final VoicePlayer voicePlayer;

    private TextView durationText;

    private View dividerView;

    private View rootView;

    private ImageView statusView;
    private ImageView loadingView;

    private RotateAnimation loadingAnimation;

    private final int layoutType;

    private String uriTag;

    /**
     * Index into leftFrames or rightFrames, kept within 0..2 by advanceFrame.
     */
    private int frameIndex;

    private Handler handler;

    private VoiceActionListener actionListener;

    private Context context;

    private final int[] leftFrames = new int[]{
            R.drawable.voice_left_00,
            R.drawable.voice_left_01,
            R.drawable.voice_left_02,
    };

    private final int[] rightFrames = new int[]{
            R.drawable.voice_right_00,
            R.drawable.voice_right_01,
            R.drawable.voice_right_02
    };

    public VoiceMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VoiceMessageView, 0, 0);

        // 1: bubble on the left, 2: bubble on the right
        layoutType = a.getInteger(0, 1);

        a.recycle();
        voicePlayer = VoicePlayer.getInstance();
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        // Only a value of 2 inflates the right layout; any other value inflates the left one.
        rootView = layoutType == 2 ? LayoutInflater.from(context)
                .inflate(R.layout.view_voice_message_right, null) : LayoutInflater.from(context)
                .inflate(R.layout.view_voice_message_left, null);
        int height = DisplayUtil.dpToPx(40, this.context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        rootView.setLayoutParams(layoutParams);
        addView(rootView);

        durationText = (TextView) rootView.findViewById(R.id.tvDuration);
        statusView = (ImageView) rootView.findViewById(R.id.ivPlayStatus);
        loadingView = (ImageView) rootView.findViewById(R.id.ivLoading);
        dividerView = rootView.findViewById(R.id.viewDivider);
        initAnimation();
        loadingView.setVisibility(View.GONE);

        rootView.setOnClickListener(new OnClickListener() {
                                        @AutoClick
                                        @Override
                                        public void onClick(View v) {
                                            ClickTracker.reportClick(v);

                                            togglePlayback();
                                        }
                                    }
        );
    }

    private void initAnimation() {
        loadingAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        loadingAnimation.setInterpolator(new LinearInterpolator());
        loadingAnimation.setDuration(1000);
        loadingAnimation.setRepeatCount(Animation.INFINITE);
    }

    /**
     * Only a layoutType of exactly 1 picks the left frames. Bitmaps come through the app's image
     * loader.
     */
    private void showFrame() {
        if (layoutType == 1) {
            statusView.setImageBitmap(
                    AppComponents.getImageLoader().getBitmap(context, leftFrames[frameIndex])
            );
        } else {
            statusView.setImageBitmap(
                    AppComponents.getImageLoader().getBitmap(context, rightFrames[frameIndex])
            );
        }
    }

    /**
     * Steps frameIndex modulo the frame count, which is 3 for both arrays: 0, 1, 2, 0. Each step
     * shows the frame and schedules the next one 200 ms later.
     */
    private void advanceFrame() {
        frameIndex = (frameIndex + 1) % leftFrames.length;
        showFrame();
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(frameRunnable, 200);
    }

    /**
     * Continues the cycle only while the player reports kPlaying. It checks the state, not which
     * tag is playing, and any other state lets the loop end.
     */
    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            if (PlayState.kPlaying == voicePlayer.getState()) {
                advanceFrame();
            }
        }
    };

    /**
     * Duration is in seconds and drives both the label and the divider width.
     */
    public void setVoice(String uriTag, int duration) {
        this.uriTag = uriTag;
        durationText.setText(TimeFormatter.formatDuration(duration));

        ViewGroup.LayoutParams params = dividerView.getLayoutParams();
        // Width grows by 2 dp per second from 20 dp, capped at 171 dp. 10 s gives 40 dp, 75 s
        // gives 170 dp, and 76 s or more gives 171 dp.
        int width = DisplayUtil.dpToPx(Math.min(duration * 2 + 20, 171),
                TalkApplication.getInstance());
        if (params == null) {
            // A divider without layout params gets new ones 2 pixels high.
            params = new ViewGroup.LayoutParams(width, 2);
        } else {
            params.width = width;
        }
        dividerView.setLayoutParams(params);

        // Frame 0 is shown first so the icon starts from its first frame whatever was shown
        // before.
        frameIndex = 0;
        showFrame();

        if (voicePlayer.getState() == PlayState.kPlaying
                && voicePlayer.getCurrentUrl().equals(uriTag)) {
            voicePlayer.registerListener(this.uriTag, this);
            // An earlier loop is removed before a new one starts, so two loops do not step the
            // frames twice as fast.
            if (handler != null) {
                handler.removeCallbacks(frameRunnable);
            }
            advanceFrame();
        } else if (voicePlayer.getState() == PlayState.kPreparing
                && voicePlayer.getCurrentUrl().equals(uriTag)) {
            voicePlayer.registerListener(this.uriTag, this);
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startAnimation(loadingAnimation);
        } else if (voicePlayer.getCurrentUrl().equals(uriTag)) {
            voicePlayer.registerListener(this.uriTag, this);
        } else {
            // Another item is current, so this view stops listening for this tag and returns to a
            // still, visible icon.
            voicePlayer.unregisterListener(this.uriTag, this);
            if (handler != null) {
                handler.removeCallbacks(frameRunnable);
            }
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStatusChanged(PlayState playState) {
        // Each change first clears the icon, spinner and frame loop; each case then restores only
        // what it needs.
        statusView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        loadingView.clearAnimation();
        frameIndex = 0;
        if (handler != null) {
            handler.removeCallbacks(frameRunnable);
        }
        switch (playState) {
            case kPlaying: {
                statusView.setVisibility(View.VISIBLE);
                // Starts from frame 0, so frame 1 shows first, then 2, 0 and so on every 200 ms.
                // Only a start from position 0 is reported, as kStart; a resume reports nothing.
                advanceFrame();
                if (voicePlayer.getCurrentPositionSeconds() == 0) {
                    if (actionListener != null) {
                        actionListener.onVoiceAction(this, VoiceAction.kStart);
                    }
                }
            }
            break;
            case kPause: {
                statusView.setVisibility(View.VISIBLE);
                // A pause freezes the icon on frame 0, which was set above.
                showFrame();
            }
            break;
            case kPreparing: {
                loadingView.setVisibility(View.VISIBLE);
                loadingView.startAnimation(loadingAnimation);
            }
            break;
            case kIdle: {
                // Idle is reported as kStop, and the icon returns to frame 0.
                if (actionListener != null) {
                    actionListener.onVoiceAction(this, VoiceAction.kStop);
                }
                showFrame();
                statusView.setVisibility(View.VISIBLE);
                showFrame();
            }
            break;
        }
    }

    public String getUriTag() {
        return uriTag;
    }

    private void startPlaying() {
        voicePlayer.registerListener(uriTag, this);
        voicePlayer.play(getContext(), uriTag);
    }

    public boolean isCurrentVoicePlaying() {
        return voicePlayer.getState() == PlayState.kPlaying
                && voicePlayer.getCurrentUrl().equals(uriTag);
    }

    /**
     * Tapping a playing bubble stops the player rather than pausing it, so the next tap starts it
     * again through play.
     */
    public void togglePlayback() {
        if (isCurrentVoicePlaying()) {
            voicePlayer.stop();
        } else {
            startPlaying();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            // The listener is kept while the host activity is alive and removed only once
            // BaseActivity.isDestroy reports it destroyed. A view whose context is not an Activity
            // never unregisters here.
            if (BaseActivity.isDestroy(activity)) {
                voicePlayer.unregisterListener(uriTag, this);
            }
        }
    }

    public void setOnVoicePlayerActionListener(VoiceActionListener listener) {
        actionListener = listener;
    }

    /**
     * The inflated root handles clicks, so long clicks are set on it too rather than on this
     * frame.
     */
    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        rootView.setOnLongClickListener(l);
    }

}
