/*
 * Drives the recording bar of a reading page: a record button, an original-audio button, a
 * my-audio button, a score text, stars, and a VIP crown with its bubble. Child views are found and
 * styled once in onFinishInflate; from then on, touches, audio play callbacks and host calls
 * update a recording flag and two follow-up flags. recordMode decides what follows the end of the
 * original audio: mode 1 posts an automatic record toggle, mode 2 starts a moving click hint 2500
 * ms later, and mode 0 does neither. Recording start and stop go to a ReadController, and
 * visibility requests for the score views go to a ViewOpListener.
 */
package com.alvevel.reading.product.ui.pages.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.product.picturebook.EvaluationResult;
import com.alvevel.reading.vip.ui.VipProfileActivity;
import com.alvevel.ui.widgets.hint.HintAttrBuilder;
import com.alvevel.ui.widgets.hint.HintTextView;

/**
 * Registers itself as the AudioStatusListener of both audio buttons, so their clicks and play
 * endings all arrive here.
 */
public class VGRecorder extends RelativeLayout implements AudioPlayButton.AudioStatusListener {

    private RecordButton recordButton;
    private AudioPlayButton audioOriginButton;
    private AudioPlayButton audioMyButton;
    private ImageView clickImage;
    private TextView scoreText;
    private StarsView starsView;
    private ImageView vipCrownView;
    private HintTextView vipBubbleView;

    /**
     * True from the moment a start is requested until a stop, cancel or failed start. toggleRecord
     * uses it to choose between finishing and starting, and stopRecording does nothing while it is
     * false.
     */
    private boolean recording;
    /**
     * Follow-up flags, written only through setAudoRecordStatus and setClickAnimStatus, so
     * recordMode decides which of them can become true.
     */
    private boolean autoRecordActive;
    private boolean clickAnimActive;
    /**
     * Read as 0, 1 or 2 by the status setters; any other value leaves both follow-up flags at
     * whatever they last held.
     */
    private int recordMode;
    /**
     * Set when the click hint starts. The next toggleRecord reports an extra guide event and
     * clears it, so the event is sent once per shown hint.
     */
    private boolean guideActive;
    /**
     * Kept so that a new hint or a reset can cancel the running set; its listener then hides
     * clickImage.
     */
    private AnimatorSet clickAnimSet;

    private ViewOpListener viewOpListener;
    private ReadController readController;

    /**
     * Acts only if the flag is still set when the posted message runs, so stopAutoRecord or reset
     * drops a pending post. The toggle runs as a non-user action, so manual is false.
     */
    private final Runnable autoRecordRunnable = new Runnable() {
        @Override
        public void run() {
            if (autoRecordActive) {
                toggleRecord(false);
                setAudoRecordStatus(false);
            }
        }
    };

    /**
     * Fires once after the 2500 ms delay set by scheduleClickAnim, then clears the flag so the
     * hint does not repeat until onPlayClicked or setRecordMode arms it again.
     */
    private final Runnable clickAnimRunnable = new Runnable() {
        @Override
        public void run() {
            if (clickAnimActive) {
                startClickAnim();
                setClickAnimStatus(false);
            }
        }
    };

    /**
     * Receives each visibility request for a score view. It also gets true when the original-audio
     * button is pressed and false when that audio finishes.
     */
    public interface ViewOpListener {
        void onViewOp(final View view, final boolean show, final boolean animate);
        void onOriginAudioToggled(final boolean show);
    }

    /**
     * onRecordStarted is sent when a start is asked for, onRecordReady when the button confirms it
     * began, onRecordFinished when a toggle ends recording, and onRecordStopped when stopRecording
     * ends it.
     */
    public interface ReadController {
        void onRecordStarted(final boolean manual);
        void onRecordReady();
        void onRecordFinished();
        void onRecordStopped();
    }

    public VGRecorder(Context context) {
        super(context);
    }

    public VGRecorder(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VGRecorder(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VGRecorder(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The mode is stored first because both setters branch on it. Example, mode 1:
     * autoRecordActive becomes true, and clickAnimActive stays false since setClickAnimStatus
     * ignores mode 1. With animate, the armed follow-up is queued at once; otherwise the original
     * audio is clicked and queuing is left to onPlayFinished.
     */
    public void setRecordMode(final boolean animate, final int mode) {
        recordMode = mode;
        setAudoRecordStatus(true);
        setClickAnimStatus(true);
        if (animate) {
            if (autoRecordActive) postAutoRecord();
            if (clickAnimActive) scheduleClickAnim();
        } else {
            clickOriginAudioButton();
        }
    }

    /**
     * Clears follow-ups, the hint and audio playback before deciding. While recording, it stops
     * the button itself and sends onRecordFinished. Otherwise it starts nothing and leaves
     * recording false: it only asks the ReadController to start, passing clickedByUser on as
     * manual.
     */
    public void toggleRecord(final boolean clickedByUser) {
        reset();
        final Activity activity = ActivityHelper.getActivity(this);
        if (clickedByUser) {
            ShareReport.reportEvent(getContext(), "Book_Record", "手动点击录音");
        }
        if (recording) {
            ShareReport.reportEvent(activity, "Book_Record", "完成录音按钮点击");
            if (guideActive) {
                ShareReport.reportEvent(activity, "Book_Record", "有引导后点击停止录音");
                guideActive = false;
            }
            recording = false;
            recordButton.stopRecording();
            if (readController != null) {
                readController.onRecordFinished();
            }
        } else {
            ShareReport.reportEvent(activity, "Book_Record", "点击录音按钮");
            if (guideActive) {
                ShareReport.reportEvent(activity, "Book_Record", "有引导后点击开始录音");
                guideActive = false;
            }
            if (readController != null) {
                readController.onRecordStarted(clickedByUser);
            }
        }
    }

    /**
     * The button's onStart may run inside this call or later. If startRecording returns true
     * before onStart has run, the flag is set now and the button is disabled until onStart
     * re-enables it and sends onRecordReady. If it returns false, the flag is cleared and a toast
     * reports the failure.
     */
    public void startRecording() {
        ActivityHelper.getActivity(this);
        boolean requestedStart = recordButton.startRecording(new RecordButton.RecordStartListener() {
                @Override
                public void onStart() {
                    recording = true;
                    recordButton.setEnabled(true);
                    if (readController != null) {
                        readController.onRecordReady();
                    }
                }
            });

        if (requestedStart) {
            // Skipped when onStart already ran synchronously, so a button it just re-enabled is
            // not disabled again.
            if (!recording) {
                recording = true;
                recordButton.setEnabled(false);
            }
        } else {
            recording = false;
            ToastUtil.show(R.string.read_start_record_btn_failed);
        }
    }

    /**
     * The guard means repeated calls, such as from onPlayClicked and then onDetachedFromWindow,
     * send onRecordStopped once per recording.
     */
    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        recordButton.stopRecording();
        if (readController != null) {
            readController.onRecordStopped();
        }
    }

    public void reset() {
        resetClickAnim();
        stopAutoRecord();
        resetAudioButtons();
    }

    /**
     * Ends recording with no ReadController callback, unlike stopRecording and toggleRecord.
     */
    public void cancelRecording() {
        recording = false;
        reset();
        recordButton.stopRecording();
    }

    public void disableRecordButton() {
        recordButton.setEnabled(false);
    }

    public void enableRecordButton() {
        recordButton.setEnabled(true);
    }

    public boolean isRecording() {
        return recording;
    }

    public void clickOriginAudioButton() {
        audioOriginButton.performClick();
    }

    @Override
    public void onPlayFinished(final AudioPlayButton audioButton, final boolean manual) {
        switch (audioButton.getId()) {
            case R.id.btnAudioOrigin:
                if (autoRecordActive) postAutoRecord();
                if (clickAnimActive) scheduleClickAnim();
                viewOpListener.onOriginAudioToggled(false);
                break;
            case R.id.btnAudioMy:
                break;
        }
    }

    @Override
    public void onPlayClicked(final AudioPlayButton audioButton, final boolean pausing) {
        // Both branches only choose the event label; the handling below is the same for play and
        // pause.
        if (pausing) {
            ShareReport.reportEvent(getContext(), "Book_Record", "点击暂停声音");
        } else {
            ShareReport.reportEvent(getContext(), "Book_Record", "点击播放声音");
        }
        // Any play or pause ends recording and drops pending follow-ups. Pressing the original
        // re-enables the auto-record flag (effective only in mode 1) and the guide flag (effective
        // only in mode 2) so that its end arms the follow-up again.
        stopRecording();
        stopAutoRecord();
        resetClickAnim();
        switch (audioButton.getId()) {
            case R.id.btnAudioOrigin:
                setAudoRecordStatus(true);
                setClickAnimStatus(true);
                viewOpListener.onOriginAudioToggled(true);
                break;
            case R.id.btnAudioMy:
                break;
        }
    }

    /**
     * Pairs with pauseOriginIfPlaying: the click is sent only when the button reports paused
     * audio.
     */
    public void playOriginIfReady() {
        if (audioOriginButton.hasPausedAudio()) {
            audioOriginButton.performClick();
        }
    }

    public void pauseOriginIfPlaying() {
        if (audioOriginButton.isActive()) {
            audioOriginButton.pauseAndRemember();
        }
    }

    /**
     * Only reports the event and sets both buttons' URLs; nothing is played here.
     */
    public void playSelfAudio(final String originPictureUrl, final String userPictureUrl) {
        final Activity activity = ActivityHelper.getActivity(this);
        ShareReport.reportEvent(activity, "Book_Record", "播放自己声音按钮点击");

        audioOriginButton.setAudioUrl(originPictureUrl);
        audioMyButton.setAudioUrl(userPictureUrl);
    }

    /**
     * scoreText always receives the opposite flag from starsView and audioMyButton. Example: a
     * score of 85 with 4 stars sets four stars and shows "85" on the my-audio button. Without a
     * score, stars drop to 0, and the flags flip only when hasAudio is false.
     */
    public void showScore(final boolean isReading, final EvaluationResult result,
                          final boolean hasAudio, final boolean animate) {
        if (isReading && result != null && result.getTotalScore() != null) {
            starsView.setStars(result.getTotalScore().getStars(), false);
            audioMyButton.setText(Integer.toString(result.getTotalScore().getScore()));
            dispatchViewOp(scoreText, false, animate);
            dispatchViewOp(starsView, true, animate);
            dispatchViewOp(audioMyButton, true, animate);
        } else {
            // The fallback paths need the activity for string lookups, so nothing changes once it
            // is destroyed.
            final Activity activity = ActivityHelper.getActivity(this);
            if (BaseActivity.isDestroy(activity)) {
                return;
            }
            starsView.setStars(0, false);
            if (hasAudio) {
                audioMyButton.setText(activity.getString(R.string.read_my_audio));
                dispatchViewOp(scoreText, false, animate);
                dispatchViewOp(starsView, true, animate);
                dispatchViewOp(audioMyButton, true, animate);
            } else {
                if (!BaseActivity.isDestroy(activity)) {
                    dispatchViewOp(scoreText, true, animate);
                    dispatchViewOp(starsView, false, animate);
                    dispatchViewOp(audioMyButton, false, animate);
                }
            }
        }
    }

    /**
     * Clearing to zero without animation first means the animated call always starts from zero
     * rather than from the previous count.
     */
    public void updateStars(final int starCount, final boolean animate) {
        starsView.setStars(0, false);
        starsView.setStars(starCount, animate);
    }

    public void setRecordLevel(final int level) {
        recordButton.pushLevel(level);
    }

    /**
     * Clears the flag in modes 0 and 1 as well as the queued runnable, so a message already past
     * removal finds the flag false.
     */
    public void stopAutoRecord() {
        setAudoRecordStatus(false);
        removeCallbacks(autoRecordRunnable);
    }

    /**
     * The removal comes before the post, so at most one auto toggle is queued. post has no delay,
     * so it runs after the current callback returns.
     */
    private void postAutoRecord() {
        removeCallbacks(autoRecordRunnable);
        post(autoRecordRunnable);
    }

    /**
     * The previous set is cancelled before clickImage is made VISIBLE, because cancelling fires
     * its listener, which sets GONE.
     */
    public void startClickAnim() {
        if (clickAnimSet != null) {
            clickAnimSet.cancel();
        }
        guideActive = true;
        // Keyframes in pixels: x swings between 63dp and 33dp, and y between 10dp and -13dp.
        final int dpHorizontal0 = DisplayUtil.dpToPx(63.0F, getContext());
        final int dpHorizontal1 = DisplayUtil.dpToPx(33.0F, getContext());
        final int dpVertical0 = DisplayUtil.dpToPx(10.0F, getContext());
        final int dpVertical1 = DisplayUtil.dpToPx(-13.0F, getContext());

        // x偏移动画
        ObjectAnimator animator1 =
            ObjectAnimator.ofFloat(clickImage, "translationX",
                    dpHorizontal0, dpHorizontal1, dpHorizontal0, dpHorizontal1, dpHorizontal0, dpHorizontal1);
        // Six keyframes over 2500 ms give five legs of 500 ms each, so the hand moves in and out
        // and ends at the 33dp, -13dp position.
        animator1.setDuration(2500);
        animator1.setInterpolator(new LinearInterpolator());

        // y偏移动画
        ObjectAnimator animator2 =
            ObjectAnimator.ofFloat(clickImage, "translationY",
                    dpVertical0, dpVertical1, dpVertical0, dpVertical1, dpVertical0, dpVertical1);
        animator2.setDuration(2500);
        animator2.setInterpolator(new LinearInterpolator());

        // 渐隐动画
        ObjectAnimator animator3 =
                ObjectAnimator.ofFloat(clickImage, "alpha", 1.f, 0.f);
        animator3.setDuration(500);
        // A 2000 ms delay plus 500 ms duration ends the fade at 2500 ms, together with the motion.
        animator3.setStartDelay(2000);
        animator3.setInterpolator(new AccelerateInterpolator());

        clickImage.setVisibility(VISIBLE);
        clickImage.setAlpha(1.f);

        clickAnimSet = new AnimatorSet();
        clickAnimSet.setInterpolator(new LinearInterpolator());
        clickAnimSet.playTogether(animator1, animator2, animator3);
        clickAnimSet.start();
        // The listener is attached after start and hides clickImage on end or cancel, so both
        // resetClickAnim and a new startClickAnim leave it GONE.
        clickAnimSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                clickImage.setVisibility(GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                clickImage.setVisibility(GONE);
            }
        });
    }

    /**
     * Mode 0 forces both flags off. Mode 1 applies active to autoRecordActive and keeps
     * clickAnimActive off. Mode 2 and other values leave both flags untouched.
     */
    private void setAudoRecordStatus(boolean active) {
        if (recordMode == 0) {
            autoRecordActive = clickAnimActive = false;
        } else if (recordMode == 1) {
            autoRecordActive = active;
            clickAnimActive = false;
        }
    }

    /**
     * Mirrors setAudoRecordStatus: only mode 2 lets clickAnimActive follow active, and modes 1 and
     * others change nothing here.
     */
    private void setClickAnimStatus(boolean active) {
        if (recordMode == 0) {
            autoRecordActive = clickAnimActive = false;
        } else if (recordMode == 2) {
            autoRecordActive = false;
            clickAnimActive = active;
        }
    }

    /**
     * Replaces any pending hint, so repeated arming within 2500 ms restarts the wait rather than
     * stacking runs.
     */
    private void scheduleClickAnim() {
        removeCallbacks(clickAnimRunnable);
        postDelayed(clickAnimRunnable, 2500);
    }

    /**
     * Besides clearing the flag and the pending runnable, it cancels the running set, whose
     * listener also sets clickImage GONE.
     */
    private void resetClickAnim() {
        setClickAnimStatus(false);
        removeCallbacks(clickAnimRunnable);
        clickImage.setVisibility(GONE);
        if (clickAnimSet != null) {
            clickAnimSet.cancel();
            clickAnimSet = null;
        }
    }

    public void showVipCrown() {
        vipCrownView.setVisibility(VISIBLE);
        vipBubbleView.setVisibility(VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps both views in the layout, so the bubble's BELOW rule and
     * computed margins still hold.
     */
    public void hideVipCrown() {
        vipCrownView.setVisibility(INVISIBLE);
        vipBubbleView.setVisibility(INVISIBLE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        starsView = findViewById(R.id.starsView);
        recordButton = findViewById(R.id.btnRecord);
        audioOriginButton = findViewById(R.id.btnAudioOrigin);
        audioMyButton = findViewById(R.id.btnAudioMy);
        scoreText = findViewById(R.id.tvScore);
        clickImage = findViewById(R.id.imvClick);
        AppComponents.getImageLoader().loadImage(R.drawable.icon_click_record, clickImage);

        initRecordViews();
        bindListeners();
    }

    /**
     * Passes needHide unchanged as the listener's second argument; without a listener the request
     * is dropped.
     */
    private void dispatchViewOp(final View view, final boolean needHide, final boolean animate) {
        if (viewOpListener != null) viewOpListener.onViewOp(view, needHide, animate);
    }

    /**
     * Returns before any styling, including the VIP setup at its end, when the host activity is
     * destroyed.
     */
    private void initRecordViews() {
        final Activity activity = ActivityHelper.getActivity(this);
        if (BaseActivity.isDestroy(activity)) {
            return;
        }

        // Each button gets three animation frames, with the last also passed as the max drawable.
        // The icon center and text position computed below are shared by both buttons.
        final int[] greenIds = {
                R.drawable.icon_read_audio_play_small_1,
                R.drawable.icon_read_audio_play_small_2,
                R.drawable.icon_read_audio_play_small_3,
        };
        final int greenMaxId = R.drawable.icon_read_audio_play_small_3;
        audioMyButton.setFrameDrawables(greenIds, greenMaxId);
        final int iconX = DisplayUtil.dpToPx(20.0F, activity);
        final int iconY = DisplayUtil.dpToPx(18.0F, activity);
        audioMyButton.setIconCenter(iconX, iconY);
        audioMyButton.setText(activity.getString(R.string.read_my_audio));
        final int textX = DisplayUtil.dpToPx(38.0F, activity);
        final int textY = DisplayUtil.dpToPx(24.0F, activity);
        audioMyButton.setTextPosition(textX, textY);
        final int green = getResources().getColor(R.color.dark_green);
        audioMyButton.setTextColor(green);

        final int[] yellowIds = {
                R.drawable.icon_read_audio_play_yellow_1,
                R.drawable.icon_read_audio_play_yellow_2,
                R.drawable.icon_read_audio_play_yellow_3
        };
        final int yellowMaxId = R.drawable.icon_read_audio_play_yellow_3;
        audioOriginButton.setFrameDrawables(yellowIds, yellowMaxId);
        audioOriginButton.setIconCenter(iconX, iconY);
        final int yellow = getResources().getColor(R.color.dark_yellow);
        audioOriginButton.setText(activity.getString(R.string.read_origin_audio));
        audioOriginButton.setTextColor(yellow);
        audioOriginButton.setTextPosition(textX, textY);

        initVipViews();
    }

    private void initVipViews() {
        vipCrownView = findViewById(R.id.imvVipCrown);
        AppComponents.getImageLoader().loadImage(R.drawable.icon_vip_crown, vipCrownView);
        vipBubbleView = findViewById(R.id.tvVipBubble);
        // One handler serves both the crown and the bubble. It skips the event and navigation when
        // no activity is found.
        final OnClickListener viewCLick = new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                final Activity activity = ActivityHelper.getActivity(VGRecorder.this);
                if (activity != null) {
                    ShareReport.reportEvent(activity, "Book_Record", "VIP终身打分点击");
                    VipProfileActivity.startFromContext(activity, 19);
                }
            }
        };
        vipCrownView.setOnClickListener(viewCLick);
        vipBubbleView.setOnClickListener(viewCLick);

        new HintAttrBuilder(this.getContext())
                .setTextSize(14)
                .setTextColor(Color.WHITE)
                .setBg(ContextCompat.getColor(this.getContext(), R.color.red_vip_hint_bg), 15)
                .setPadding(10, 8)
                .setHint(R.drawable.icon_hint_bottom_2)
                .setText(getResources().getString(R.string.vip_reading_prompt))
                .setHintLocation(0.45f)
                .build(vipBubbleView);
        updateVipBubbleLayout();
    }

    /**
     * Posting defers the work until the bubble has been measured, since its width and height feed
     * the margins.
     */
    public void updateVipBubbleLayout() {
        vipBubbleView.post(new Runnable() {
            @Override
            public void run() {
                final int viewWidth = vipBubbleView.getWidth();
                // Example: a 1080 px screen at density 3 gives 540 - 387 = 153. With a 200 px
                // bubble, 153 - 100 = 53, which beats the 15 px floor, so the bubble's right
                // margin is 53.
                final int centerOffsetRight = DisplayUtil.getScreenWidth(getContext()) / 2
                        - DisplayUtil.dpToPx(129, getContext());
                final int containerOffsetRight = Math.max(
                        DisplayUtil.dpToPx(5.0F, getContext()),
                        centerOffsetRight - viewWidth / 2);

                // The new params pin the bubble to its measured size, so reapplying them does not
                // change its width.
                LayoutParams bubbleLp = new LayoutParams(vipBubbleView.getWidth(), vipBubbleView.getHeight());
                bubbleLp.rightMargin = containerOffsetRight;
                bubbleLp.bottomMargin = DisplayUtil.dpToPx(-6.0F, getContext());
                bubbleLp.addRule(ALIGN_PARENT_RIGHT);
                bubbleLp.addRule(BELOW, R.id.imvVipCrown);
                vipBubbleView.setLayoutParams(bubbleLp);

                // Places the crown near the bubble's left edge. Example: 53 + 200 - 90 = 163 px
                // right margin.
                int crownOffsetRight = containerOffsetRight + viewWidth
                        - DisplayUtil.dpToPx(30.0F, getContext());

                LayoutParams crownLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                crownLp.rightMargin = crownOffsetRight;
                crownLp.bottomMargin = DisplayUtil.dpToPx(-1.0F, getContext());
                crownLp.addRule(ALIGN_PARENT_RIGHT);
                vipCrownView.setLayoutParams(crownLp);
            }
        });
    }

    public void resetAudioButtons() {
        audioOriginButton.stopPlaying(true);
        audioMyButton.stopPlaying(true);
    }

    private void bindListeners() {
        recordButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true for every event consumes the touch stream, so the button's own
                // click handling never runs; toggling only on ACTION_DOWN makes one press toggle
                // once.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleRecord(true);
                }
                return true;
            }
        });

        audioOriginButton.setAudioStatusListener(this);
        audioMyButton.setAudioStatusListener(this);

        scoreText.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                final Activity activity = ActivityHelper.getActivity(VGRecorder.this);
                if (activity == null) {
                    return;
                }
                // Stops both audio buttons and ends recording, with onRecordStopped if recording
                // was active, before leaving for the score guidance web page.
                resetAudioButtons();
                stopRecording();
                reset();
                ShareReport.reportEvent(activity, "Book_Record", "语音打分按钮点击");
                WebViewActivity.open(activity, WebPage.kUserScoreGuidance.getUrl());
            }
        });
    }

    public void setReadControllerListener(final ReadController readController) {
        this.readController = readController;
    }

    public void setViewOpListener(final ViewOpListener listener) {
        viewOpListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // reset removes the pending runnables so nothing fires after detach. stopRecording then
        // ends an active recording and notifies the ReadController.
        super.onDetachedFromWindow();
        reset();
        stopRecording();
    }
}
