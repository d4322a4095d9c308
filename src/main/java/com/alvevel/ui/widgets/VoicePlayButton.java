/*
 * Shows a play control for one homework's audio and paints one of three icon states itself,
 * animating them with posted runnables. A click while idle cancels whatever any other instance was
 * doing, spins a loading icon, asks HomeworkApi for the audio info and, once a url arrives, hands
 * it to the shared VoicePlayer while two frames blink. A click while loading or playing,
 * detaching, a failed request or the player reporting kIdle all go through stop, which returns to
 * idle. Two static fields tie all instances together, so only one button owns the player and the
 * pending request.
 */
package com.alvevel.ui.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import cn.cydevex.net.JsonTask;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.ui.widget.voice.PlayState;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.homework.HomeworkApi;

import org.json.JSONObject;

/**
 * 语音播放按钮
 */

public class VoicePlayButton extends View implements VoicePlayer.StatusListener {
    /**
     * Two frames that blinkRunnable alternates between while playing; the first one's size also
     * fixes the view's measured size.
     */
    private Drawable[] icons;
    private Drawable idleIcon;
    private Drawable loadingIcon;
    /**
     * Selects both what onDraw paints and what click does; the view starts idle.
     */
    private int state = 2;//1-playing 2-idle 3-loading;
    private int iconFrame = 0;
    private int rotation = 0;
    /**
     * Shared by every instance: the button whose request or playback is current, or null when none
     * is.
     */
    private static VoicePlayButton playingButton;
    /**
     * Pending audio-info request started by playingButton; cancelled when that button stops or
     * another button starts a request.
     */
    private static JsonTask playTask;

    public VoicePlayButton(Context context) {
        super(context);

        initIcons();
    }

    private void initIcons() {
        icons = new Drawable[2];
        icons[0] = getContext().getResources().getDrawable(R.drawable.icon_play_1);
        icons[0].setBounds(0, 0, icons[0].getIntrinsicWidth(), icons[0].getIntrinsicHeight());
        icons[1] = getContext().getResources().getDrawable(R.drawable.icon_play_2);
        icons[1].setBounds(0, 0, icons[1].getIntrinsicWidth(), icons[1].getIntrinsicHeight());

        idleIcon = getContext().getResources().getDrawable(R.drawable.icon_play_1);
        idleIcon.setBounds(0, 0, idleIcon.getIntrinsicWidth(), idleIcon.getIntrinsicHeight());

        loadingIcon = getContext().getResources().getDrawable(R.drawable.message_loading);
        loadingIcon.setBounds(0, 0, loadingIcon.getIntrinsicWidth(), loadingIcon.getIntrinsicHeight());
    }

    public VoicePlayButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initIcons();
    }

    public VoicePlayButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initIcons();
    }

    @TargetApi(21)
    public VoicePlayButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initIcons();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The parent's measure specs are overridden: the view always ends up exactly the size of
        // the first play frame.
        setMeasuredDimension(icons[0].getIntrinsicWidth(), icons[0].getIntrinsicHeight());
    }

    private void startPlay(String url) {
        // Both loops are cleared first so the loading spinner stops and only one blink loop is
        // ever queued.
        removeCallbacks(blinkRunnable);
        removeCallbacks(rotateRunnable);

        state = 1;
        post(blinkRunnable);

        // Registering before play lets onStatusChanged see the player return to kIdle and reset
        // this button.
        VoicePlayer.getInstance().registerListener(url, this);
        VoicePlayer.getInstance().play(getContext(), url);
    }

    public void click(long homeworkId) {
        if (state == 3) {
            stop();
        } else if (state == 1) {
            stop();
        } else if (state == 2) {
            requestAndPlay(homeworkId);
        }
    }

    public void stop() {
        removeCallbacks(blinkRunnable);
        removeCallbacks(rotateRunnable);
        // Captured before playingButton is cleared below, otherwise the check that guards stopping
        // the shared player could never pass.
        boolean owner = playingButton == this;

        // Only the owning button may cancel the shared request, so stopping some other button
        // cannot cancel this one's load.
        if (null != playTask && playingButton == this) {
            playTask.cancel();
            playTask = null;
        }

        if (playingButton == this) {
            playingButton = null;
        }

        state = 2;
        invalidate();

        if (owner) {
            VoicePlayer.getInstance().stop();
        }
        VoicePlayer.getInstance().unregisterListener("", this);
    }

    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (iconFrame == 0) {
                iconFrame = 1;
            } else {
                iconFrame = 0;
            }
            // Reposts itself every 200 ms, so each frame shows for 200 ms and a full blink takes
            // 400 ms; only removeCallbacks ends the loop.
            postDelayed(blinkRunnable, 200);
            invalidate();
        }
    };

    private final Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            // 36 degrees every 100 ms turns the loading icon once per second, in 10 steps.
            rotation += 36;
            postDelayed(rotateRunnable, 100);
            invalidate();
        }
    };

    /**
     * Playing audio and any other button's request are stopped before this button takes ownership,
     * so at most one button is loading or playing.
     */
    private void requestAndPlay(long homeworkId) {
        VoicePlayer.getInstance().stop();
        removeCallbacks(blinkRunnable);
        removeCallbacks(rotateRunnable);
        if (null != playTask) {
            playTask.cancel();
        }

        if (null != playingButton) {
            playingButton.stop();
        }

        state = 3;
        rotation = 0;
        post(rotateRunnable);
        invalidate();

        // Assigned only after the previous owner's stop has run, since that stop clears the shared
        // fields only while it is still the owner.
        playingButton = this;
        playTask = HomeworkApi.getAudioInfo(homeworkId, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                // Playback needs data.ent.info; its url starts the player, a missing object falls
                // through to stop, and a failed response also shows its error message.
                if (httpTask.response.success) {
                    JSONObject jsonObject = httpTask.response.data.optJSONObject("ent");
                    if (null != jsonObject) {
                        JSONObject infoObj = jsonObject.optJSONObject("info");
                        if (null != infoObj) {
                            String url = infoObj.optString("url");
                            startPlay(url);
                            return;
                        }
                    }
                    stop();
                } else {
                    stop();
                    ToastUtil.show(httpTask.response.getErrorMessage());
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Halts the posted animations and, if this button owned playback, the shared player and
        // request.
        stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (state) {
            case 1:
                icons[iconFrame].draw(canvas);
                break;
            case 2:
                idleIcon.draw(canvas);
                break;
            case 3: {
                canvas.save();
                // Translating to the icon's centre, rotating and translating back spins it about
                // its middle; a 48 x 48 icon pivots at (24, 24).
                int pivotX = loadingIcon.getIntrinsicWidth() / 2;
                int pivotY = loadingIcon.getIntrinsicHeight() / 2;
                canvas.translate(pivotX, pivotY);
                canvas.rotate(rotation);
                canvas.translate(-1 * pivotX, -1 * pivotY);
                loadingIcon.draw(canvas);
                canvas.restore();
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void onStatusChanged(PlayState currentState) {
        switch (currentState) {
            case kIdle:
                stop();
                break;
            default:
                break;
        }
    }
}
