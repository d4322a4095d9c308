/*
 * Gives visual feedback for presses by watching touch events and still passing each one on to the
 * ImageView. ACTION_DOWN calls press, and ACTION_UP or ACTION_CANCEL calls release. The type set
 * on the view decides whether alpha or scale changes; TYPE_NONE or any other value changes
 * neither. Scaling runs on the view's property animator, which is cancelled before each step so a
 * fast tap cannot leave a shrink running against the bounce.
 */
package com.alvevel.ui.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.OvershootInterpolator;

/**
 * An ImageView that answers a press: TYPE_ALPHA dims it, TYPE_SCALE shrinks it and lets it bounce
 * back on release. The click sound is off unless enableClickSound is called.
 */
public class InteractImageView extends AppCompatImageView {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_ALPHA = 1;
    public static final int TYPE_SCALE = 2;

    private int interactType = TYPE_NONE;
    /**
     * A press shrinks the view to 90%; setSmallBounce makes that 96%.
     */
    private float pressedScale = 0.9f;

    public InteractImageView(Context context) {
        super(context);
        // Each of the three base constructors turns sound off itself; the four-argument one goes
        // through the three-argument one.
        setSoundEffectsEnabled(false);
    }

    public InteractImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSoundEffectsEnabled(false);
    }

    public InteractImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSoundEffectsEnabled(false);
    }

    /**
     * AppCompatImageView has no style resource constructor; defStyleRes is not used.
     */
    public InteractImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs, defStyleAttr);
    }

    /**
     * TYPE_NONE, TYPE_ALPHA or TYPE_SCALE.
     */
    public void setInteractType(int type) {
        interactType = type;
    }

    /**
     * A gentler shrink for large images.
     */
    public void setSmallBounce() {
        pressedScale = 0.96f;
    }

    public void enableClickSound() {
        setSoundEffectsEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                press();
                break;
            case MotionEvent.ACTION_UP:
            // Cancel must release too, or a press taken over by a scrolling parent would leave the
            // image dimmed or shrunk.
            case MotionEvent.ACTION_CANCEL:
                release();
                break;
        }
        // Feedback does not consume events, so click and long-click handling still work.
        return super.onTouchEvent(event);
    }

    private void press() {
        if (interactType == TYPE_ALPHA) {
            // Release sets alpha back to 1, not to any alpha the view had before the press.
            setAlpha(0.6f);
        } else if (interactType == TYPE_SCALE) {
            animate().cancel();
            // Clears the overshoot interpolator that the last release left on the shared animator,
            // so the 100 ms shrink does not overshoot.
            animate().scaleX(pressedScale).scaleY(pressedScale).setDuration(100).setInterpolator(null).start();
        }
    }

    private void release() {
        if (interactType == TYPE_ALPHA) {
            setAlpha(1f);
        } else if (interactType == TYPE_SCALE) {
            animate().cancel();
            // A tension of 3 carries the scale past 1 before it settles, over 250 ms.
            animate().scaleX(1f).scaleY(1f).setDuration(250).setInterpolator(new OvershootInterpolator(3f)).start();
        }
    }
}
