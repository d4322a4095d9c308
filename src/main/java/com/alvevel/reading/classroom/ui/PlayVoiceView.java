/*
 * Shows a looping voice-playing animation by stepping an image through four frame drawables. An
 * ObjectAnimator drives the "frame" property, and stopping or detaching leaves the last frame
 * shown.
 */
package com.alvevel.reading.classroom.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.R;

public class PlayVoiceView extends AppCompatImageView {

    private int[] frameDrawables = {
            R.drawable.phone_invite_voice_1,
            R.drawable.phone_invite_voice_2,
            R.drawable.phone_invite_voice_3,
            R.drawable.phone_invite_voice_4
    };

    private int frameIndex = 0;

    private ObjectAnimator animator;

    public PlayVoiceView(Context context) {
        super(context);
    }

    public PlayVoiceView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayVoiceView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // animated through the "frame" property by the ObjectAnimator
    @Keep
    public void setFrame(int i) {
        // The animator's end value equals the frame count, so 4 is clamped to index 3.
        setBg(Math.min(i, frameDrawables.length - 1));
    }

    public void startPlaying() {
        // Any earlier animator is ended first, so two animators never drive the view at once.
        stopPlaying();
        // Animates from 0 to 4 over 400 ms and repeats until ended, so each frame shows for about
        // 100 ms.
        animator = ObjectAnimator.ofInt(this, "frame", 0, frameDrawables.length);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(400);
        animator.start();
    }

    public void stopPlaying() {
        if (animator != null) {
            animator.end();
        }
        // The last frame is the resting image, and it is set even when nothing was playing.
        setBg(frameDrawables.length - 1);
    }

    private void setBg(int i) {
        setImageBitmap(AppComponents.getImageLoader().loadBitmap(getContext(), frameDrawables[i]));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping on detach ends the endlessly repeating animator once the view leaves the
        // window.
        stopPlaying();
    }
}
