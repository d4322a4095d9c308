/*
 * A View that plays one audio URL through the shared VoicePlayer and draws its state: looping
 * frames while playing, a spinning loading icon while uncached audio is preparing, otherwise an
 * idle icon, with optional text. A click toggles startPlaying and stopPlaying, and the player
 * reports back through onStatusChanged, which drives the animations and, on idle, posts
 * onPlayFinished. cancelled holds byUser only while a start or stop call runs, so onPlayFinished
 * reports a user action only when idle arrives during that call. pauseAndRemember saves a position
 * that the next startPlaying seeks to.
 */
package com.alvevel.reading.product.ui.pages.widgets;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.util.DiskCache;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.widget.voice.PlayState;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

import com.alvevel.reading.R;

public class AudioPlayButton extends View implements VoicePlayer.StatusListener {
    /**
     * onPlayClicked fires before the toggle, with needPause true when the click will stop
     * playback; onPlayFinished is posted to this view after playback goes idle.
     */
    public interface AudioStatusListener {
        void onPlayFinished(AudioPlayButton view, boolean byUser);
        void onPlayClicked(AudioPlayButton view, boolean needPause);
    }
    private AudioStatusListener statusListener;

    private Drawable idleDrawable = null;
    private boolean active = false;
    /**
     * Integer.MAX_VALUE marks an unset centre, so onDraw falls back to the middle of the view.
     */
    private int centerX = Integer.MAX_VALUE;
    private int centerY = Integer.MAX_VALUE;
    private boolean animatingPlay = false;
    private int currentFrame = 0;
    private ObjectAnimator playAnimator = null;
    private final int[] defaultFrameIds = new int[]{
            R.drawable.icon_read_audio_play_1,
            R.drawable.icon_read_audio_play_2,
            R.drawable.icon_read_audio_play_3
    };
    private Drawable[] frames = new Drawable[defaultFrameIds.length]; // 动画帧
    /**
     * -1 means no saved position; pauseAndRemember sets it and the next startPlaying seeks there
     * and clears it.
     */
    private int pausedPosition = -1;
    private String text;                         // 说明文本
    private Paint textPaint;                     // 文本画笔
    private int textX = Integer.MAX_VALUE;       // 文本左边X坐标
    private int textY = Integer.MAX_VALUE;       // 文本Y坐标
    private boolean animatingLoading = false;
    private float loadingProgress = 0.0f;        // 读取进度，0.0～1.0
    private ObjectAnimator loadingAnimator = null;
    private Drawable loadingDrawable = null;
    private boolean cancelled = false;           // 音播放是否被取消
    private String audioUrl;                     // 音频地址
    /**
     * Set only once the player reports playing, so a pause before playback began saves no
     * position.
     */
    private boolean playedOnce;

    public void setAudioStatusListener(AudioStatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * Bounds sit at the origin at intrinsic size; drawCentered moves the canvas to place the
     * drawable.
     */
    public void setLoadingProgressDrawable(int resId) {
        loadingDrawable = getResources().getDrawable(resId);
        loadingDrawable.setBounds(0, 0, loadingDrawable.getIntrinsicWidth(), loadingDrawable.getIntrinsicHeight());
    }

    /**
     * An idle id of 0 keeps the previous idle drawable while the frames are still replaced.
     */
    public void setFrameDrawables(int[] frameIds, int idleDrawable) {
        frames = new Drawable[frameIds.length];
        Resources resources = getResources();
        for (int i = 0; i < frames.length; i++) {
            Drawable drawable = resources.getDrawable(frameIds[i]);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            frames[i] = drawable;
        }
        if (idleDrawable != 0) {
            Drawable drawable = resources.getDrawable(idleDrawable);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            this.idleDrawable = drawable;
        }
    }

    public void setIconCenter(int x, int y) {
        this.centerX = x;
        this.centerY = y;
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    /**
     * Switches the paint to LEFT alignment so the given x is the text's left edge instead of its
     * centre.
     */
    public void setTextPosition(int x, int y) {
        textPaint.setTextAlign(Paint.Align.LEFT);
        this.textX = x;
        this.textY = y;
    }

    public AudioPlayButton(Context context) {
        super(context);
        initView(context);
    }

    public AudioPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public AudioPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AudioPlayButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    private void initView(Context context) {
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        int sp15 = DisplayUtil.dpToPx(15.0f, context);
        textPaint.setTextSize(sp15);

        // Default frames; the last frame doubles as the idle icon.
        setFrameDrawables(defaultFrameIds, R.drawable.icon_read_audio_play_3);

        setLoadingProgressDrawable(R.drawable.icon_read_loading_white);

        this.setOnClickListener(new OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {

                ClickTracker.reportClick(v);

                // 如果录音不存在
                if (audioUrl == null || audioUrl.length() == 0) {
                    return;
                }

                // 通过回调，在暂停播放前做点什么
                if (statusListener != null){
                    statusListener.onPlayClicked(AudioPlayButton.this, active);
                }

                if (active) {
                    stopPlaying(true);
                } else {
                    startPlaying(true);
                }

            }
        });
    }

    public void setAudioUrl(String url) {
        audioUrl = url;
    }

    /**
     * Registers for this URL before play so state changes reach this view, then applies a
     * remembered position once and clears it.
     */
    private void startPlaying(boolean byUser) {
        active = true;
        cancelled = byUser;
        playedOnce = false;
        VoicePlayer.getInstance().registerListener(audioUrl, AudioPlayButton.this);
        VoicePlayer.getInstance().play(getContext(), audioUrl);
        if (pausedPosition != -1) {
            VoicePlayer.getInstance().seekTo(pausedPosition);
            pausedPosition = -1;
        }
        cancelled = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (audioUrl != null) {
            VoicePlayer.getInstance().registerListener(audioUrl, this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        VoicePlayer.getInstance().unregisterListener(audioUrl, this);
    }

    private void startPlayingAnimation() {
        resetAnimations();
        animatingPlay = true;
        // Animates through setCurrentPlayingPicture from 0 to frames.length over 1.6s; the end
        // value is ignored by the setter, so with three frames each shows for about 533 ms.
        playAnimator = ObjectAnimator.ofInt(this, "currentPlayingPicture", 0, frames.length);
        playAnimator.setDuration(1600);
        playAnimator.setRepeatCount(ValueAnimator.INFINITE);
        playAnimator.setInterpolator(new LinearInterpolator());
        playAnimator.start();
    }

    private void startLoadingAnimation() {
        resetAnimations();
        animatingLoading = true;
        // Drives setLoadingProgress from 0 to 1 every second; onDraw turns it into a rotation of
        // progress times 360 degrees.
        loadingAnimator = ObjectAnimator.ofFloat(this, "loadingProgress", 0.0f, 1.0f);
        loadingAnimator.setDuration(1000);
        loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);
        loadingAnimator.setInterpolator(new LinearInterpolator());
        loadingAnimator.start();
    }

    private void stopPlayingAnimation() {
        if (playAnimator != null) {
            playAnimator.cancel();
            playAnimator = null;
        }
        animatingPlay = false;
        invalidate();
    }

    /**
     * Clears the animations at once instead of waiting for the idle state, then stops the shared
     * VoicePlayer.
     */
    public void stopPlaying(boolean byUser) {
        active = false;
        this.cancelled = byUser;
        resetAnimations();
        invalidate();
        VoicePlayer.getInstance().stop();
        cancelled = false;
    }

    private void resetAnimations() {
        stopLoadingAnimation();
        stopPlayingAnimation();
        animatingPlay = false;
        animatingLoading = false;
    }

    @Keep
    public void setLoadingProgress(float progress) {
        loadingProgress = progress;

        ViewCompat.postInvalidateOnAnimation(this);
    }

    @Keep
    public void setCurrentPlayingPicture(int currentPicture) {
        // Out-of-range values, such as the animator's end value frames.length, leave the current
        // frame unchanged.
        if (currentPicture >= 0 && currentPicture < frames.length) {
            currentFrame = currentPicture;
        }
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Saves the player position only once playback has started, then stops as a user action.
     */
    public void pauseAndRemember() {
        if (playedOnce) {
            pausedPosition = VoicePlayer.getInstance().getCurrentPosition();
        }
        stopPlaying(true);
    }

    public boolean hasPausedAudio() {
        return pausedPosition != -1;
    }

    private void stopLoadingAnimation() {
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
            loadingAnimator = null;
        }
        animatingLoading = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 如果用户没有指定位置
        final int w = getWidth();
        final int h = getHeight();
        final int cx = centerX == Integer.MAX_VALUE ? w / 2 : centerX;
        final int cy = centerX == Integer.MAX_VALUE ? h / 2 : centerY;

        if (animatingPlay) {
            drawCentered(canvas, frames[currentFrame], cx, cy);
        } else if (animatingLoading) {
            if (loadingDrawable != null) {
                canvas.save();
                // Rotates about the icon centre so the loading drawable spins in place.
                canvas.rotate(loadingProgress * 360.0f, cx, cy);
                drawCentered(canvas, loadingDrawable, cx, cy);
                canvas.restore();
            }
        } else {
            drawCentered(canvas, idleDrawable, cx, cy);
        }

        // 如果需要显示文本
        if (text != null && text.length() > 0) {
            int textWith = (int) textPaint.measureText(text);
            int textHeight = (int) textPaint.getTextSize();
            // Unset text coordinates centre the text, using the text size as its height.
            int textLeft = textX == Integer.MAX_VALUE ? (w - textWith) / 2 : textX;
            int textTop = textY == Integer.MAX_VALUE ? (h - textHeight) / 2 : textY;
            canvas.drawText(text, textLeft, textTop, textPaint);
        }
    }

    /**
     * Translates so the drawable's intrinsic box centres on (cx, cy): a 48x48 icon at centre (100,
     * 60) draws from (76, 36).
     */
    private void drawCentered(Canvas canvas, Drawable drawable, int cx, int cy) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        canvas.save();
        canvas.translate(cx - w / 2, cy - h / 2);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onStatusChanged(PlayState state) {
        if (state == PlayState.kIdle) {
            stopPlayingAnimation();
            stopLoadingAnimation();
            active = false;
            // Captured now because the posted runnable runs after start or stop calls have reset
            // cancelled.
            final boolean byUser = cancelled;
            this.post(new Runnable() {
                @Override
                public void run() {
                    if (statusListener != null) {
                        statusListener.onPlayFinished(AudioPlayButton.this, byUser);
                    }
                }
            });
        } else if (state == PlayState.kPreparing) {
            // The spinner shows only for audio not yet in the disk cache.
            if (!DiskCache.getInstance().isCached(audioUrl)) {
                startLoadingAnimation();
            }
        } else if (state == PlayState.kPlaying) {
            playedOnce = true;
            startPlayingAnimation();
        }
    }
}
