/*
 * Plays a repeating hint animation on an image: each run shows the view, moves it back and forth
 * diagonally for 2.5 seconds while fading it out over the last half second, then hides it and
 * posts restartTask to run again one second later. startGuide begins a run and stopAndConsume ends
 * the cycle, both through stopAnimation. The pending flag records that a guide was started until
 * it is consumed, and detaching sets dismissed, after which startGuide does nothing.
 */
package com.alvevel.reading.app.home.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import cn.cydevex.util.DisplayUtil;

public class HomeGuideImageView extends AppCompatImageView {
    /**
     * Set by every startGuide run, including the ones restartTask triggers; read and cleared by
     * stopAndConsume.
     */
    private boolean pending;
    /**
     * Set only on detach and never cleared, so a view that was detached and then reattached no
     * longer starts the guide.
     */
    private boolean dismissed;
    private AnimatorSet animatorSet;
    private Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            startGuide();
        }
    };

    public HomeGuideImageView(@NonNull Context context) {
        super(context);
    }

    public HomeGuideImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeGuideImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startGuide() {
        if (dismissed) {
            return;
        }
        pending = true;
        // Cancels any run still going and drops a queued restart, so calling startGuide twice
        // never leaves two animation sets or two restarts pending.
        stopAnimation();
        setVisibility(VISIBLE);
        int start_x1 = DisplayUtil.dpToPx(0.0f, getContext());
        int start_y1 = DisplayUtil.dpToPx(-30.0f, getContext());
        int start_x2 = DisplayUtil.dpToPx(0.0f, getContext());
        int start_y2 = DisplayUtil.dpToPx(-30.0f, getContext());
        // Keyframes alternate between 0 and -30 dp, giving five 500 ms legs over 2500 ms that end
        // at -30 dp; animator2 applies the same values to translationY, so the view moves
        // diagonally up and left and back.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(this, "translationX", start_x1, start_y1, start_x1, start_y1, start_x1, start_y1);
        animator1.setDuration(2500);
        animator1.setInterpolator(new LinearInterpolator());
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(this, "translationY", start_x2, start_y2, start_x2, start_y2, start_x2, start_y2);
        animator2.setDuration(2500);
        animator2.setInterpolator(new LinearInterpolator());
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
        animator3.setDuration(500);
        animator3.setStartDelay(2000);
        animator3.setInterpolator(new AccelerateInterpolator());
        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.playTogether(animator1, animator2, animator3);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
                setAlpha(0);
                animatorSet = null;
                // the guide repeats after a short pause until stopped or detached
                postDelayed(restartTask, 1000);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                setVisibility(VISIBLE);
                setAlpha(1);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }
        });
        animatorSet.start();
    }

    private void stopAnimation() {
        if (animatorSet != null) {
            // Listeners are removed first because cancel also fires onAnimationEnd, which would
            // otherwise hide the view and post restartTask again.
            animatorSet.removeAllListeners();
            animatorSet.cancel();
            setAlpha(0);
        }
        removeCallbacks(restartTask);
        setVisibility(GONE);
    }

    public boolean stopAndConsume() {
        stopAnimation();
        boolean ret = pending;
        pending = false;
        return ret;
    }

    public boolean isPending() {
        return pending;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animatorSet != null) {
            animatorSet.removeAllListeners();
            animatorSet.cancel();
            animatorSet = null;
        }
        removeCallbacks(restartTask);
        dismissed = true;
    }
}
