/*
 * An image view that spins without stopping while it is visible. Each constructor starts a linear
 * one-second rotation if the view begins visible. stopLoading cancels the rotation and hides the
 * view. The window attach and detach callbacks pause and resume any animator still held in
 * spinAnimator.
 */
package com.alvevel.ui.widgets;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

public class LoadingIndicator extends AppCompatImageView {

    /**
     * Held so that a later start or stop can cancel the running rotation. It is null after
     * stopLoading, which also keeps onAttachedToWindow from restarting it.
     */
    private ObjectAnimator spinAnimator;

    public LoadingIndicator(Context context) {
        super(context);
        startIfVisible();
    }

    public LoadingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        startIfVisible();
    }

    public LoadingIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        startIfVisible();
    }

    @TargetApi(21)
    public LoadingIndicator(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
        startIfVisible();
    }

    private void startIfVisible() {
        if (getVisibility() == VISIBLE) {
            startSpin();
        }
    }

    /**
     * Replaces any running rotation with a fresh one from 0 degrees, so calling this twice never
     * stacks two animators on the rotation property.
     */
    private void startSpin() {

        if (spinAnimator != null && spinAnimator.isRunning()) {
            spinAnimator.cancel();
        }
        spinAnimator = null;

        this.setVisibility(VISIBLE);
        spinAnimator = ObjectAnimator.ofFloat(this, "rotation", 0.0f, 360.0f);
        spinAnimator.setDuration(1000);
        // -1 is ValueAnimator.INFINITE, so the spin repeats until it is cancelled. The linear
        // interpolator keeps the speed even across each 360-degree lap.
        spinAnimator.setRepeatCount(-1);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.start();


    }


    public void stopLoading() {

        if (spinAnimator != null) {
            spinAnimator.cancel();
        }

        spinAnimator = null;
        // INVISIBLE rather than GONE keeps the view's layout space, so the views around it do not
        // shift.
        this.setVisibility(INVISIBLE);


    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A cancelled animator reports that it has not started. So an animator cancelled in
        // onDetachedFromWindow resumes here when the view is attached again.
        if (spinAnimator != null && !spinAnimator.isStarted()) {
            spinAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (spinAnimator != null) {
            spinAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
