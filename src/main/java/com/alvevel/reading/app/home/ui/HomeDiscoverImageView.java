/*
 * A discovery button picture that, while animated, swings sideways and then pauses, over and over.
 * Each swing runs 1500 ms; its end callback posts the next swing after 1500 more. A non-null
 * animator means a swing is running and blocks a second start. stopShake removes the listeners
 * before cancelling, so no restart is posted, then resets the offset.
 */
package com.alvevel.reading.app.home.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.R;
import com.alvevel.ui.widgets.InteractImageView;

public class HomeDiscoverImageView extends InteractImageView {

    private Animator animator;

    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            restartShake();
        }
    };

    public HomeDiscoverImageView(Context context) {
        super(context);
    }

    public HomeDiscoverImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeDiscoverImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HomeDiscoverImageView(Context context, AttributeSet attrs, int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reloads the bitmap on every call, whether starting or stopping.
     */
    public void setAnimated(boolean animated) {
        setImageBitmap(AppComponents.getImageLoader().loadResourceBitmapLarge(getContext(),
                R.drawable.home_discovery));
        if (animated) {
            startShake();
        } else {
            stopShake();
        }
    }

    private void startShake() {
        if (animator != null) {
            return;
        }
        // 最大晃动16dp
        int maxAngle = DisplayUtil.dpToPx(16, getContext());
        // At 3x density, 16 dp is 48 px, so the keyframes are 0, −48, 0, 48, 0.
        animator = ObjectAnimator.ofFloat(this, "translationX", 0, -maxAngle, 0, maxAngle, 0);
        animator.setDuration(1500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                removeCallbacks(restartRunnable);
                postDelayed(restartRunnable, 1500);
                // Cleared so the posted restart can create a new swing.
                animator = null;
            }
        });
        animator.start();
    }

    private void restartShake() {
        startShake();
    }

    public void recycle() {
        stopShake();
        setImageBitmap(null);
    }

    public void stopShake() {
        if (animator != null) {
            // Listeners go first, because a cancelled Animator also reports end, which would post
            // a restart.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        // 停止
        removeCallbacks(restartRunnable);
        // 复位
        setTranslationX(0);
    }
}
