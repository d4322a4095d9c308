/*
 * Draws a row of star icons and can animate them appearing one after another, each fading in while
 * growing to 120% and then settling back to full size. setStars sets how many are drawn and resets
 * every star to fully opaque at scale 1. It can then start a 725 ms animator whose updates rewrite
 * the per-star alpha and scale arrays through updateStars, and onDraw reads those arrays.
 * onMeasure sizes the view from maxStarCount, so the arrays, the count and the animator are state
 * shared by all of these.
 */
package com.alvevel.reading.product.ui.pages.widgets;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import cn.cydevex.util.DisplayUtil;

import com.alvevel.reading.R;

public class StarsView extends View {
    private Drawable starDrawable;
    private int starGap;
    private int maxStarCount;
    /**
     * Number of stars drawn; it must not exceed the array length, since onDraw indexes the arrays
     * by it.
     */
    private int visibleCount;

    private ValueAnimator animator;
    /**
     * Elapsed milliseconds of the star animation, from 0 to 725.
     */
    private int animProgress;

    private int[] starAlphas;
    private float[] starScales;

    public StarsView(Context context) {
        super(context);

        init();
    }

    public StarsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public StarsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public StarsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init();
    }

    private void init() {
        Context context = getContext();
        starGap = DisplayUtil.dpToPx(2, context);
        starDrawable = context.getResources().getDrawable(R.drawable.icon_star);
        starDrawable.setBounds(0, 0, starDrawable.getIntrinsicWidth(), starDrawable.getIntrinsicHeight());

        maxStarCount = 3;
        starAlphas = new int[maxStarCount];
        starScales = new float[maxStarCount];
    }

    private void startAnimation() {
        // The animated range and the duration are both 725, so with the linear interpolator
        // animProgress tracks elapsed milliseconds.
        animator = ValueAnimator.ofInt(0, 725);
        animator.setDuration(725);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animProgress = (int) (animation.getAnimatedValue());
                updateStars();

                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Without animation every visible star is drawn at once at full size. With animation,
     * updateStars writes indices 0 to 2 directly, so the arrays must hold at least three entries.
     */
    public void setStars(int stars, boolean isAnim) {
        visibleCount = stars;
        resetStars();
        if (isAnim) {
            startAnimation();
        }

        invalidate();
    }

    private void resetStars() {
        // A running animation is cancelled first so its updates stop overwriting the reset values.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        animator = null;

        for (int i = 0; i < starAlphas.length; ++i) {
            starAlphas[i] = 255;
            starScales[i] = 1;
        }

        invalidate();
    }

    /**
     * The new arrays are zero-filled, and onDraw stops at the first zero alpha, so nothing shows
     * until setStars resets them.
     */
    public void setMaxStarCount(int count) {
        maxStarCount = count;
        starAlphas = new int[maxStarCount];
        starScales = new float[maxStarCount];
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // One spare star width beyond the stars and gaps leaves room for the 1.2x overshoot, a
        // third of it on the left and two thirds on the right. Example: three 30 px stars with a 4
        // px gap give 30 * 4 + 4 * 2 = 128 px. The measure specs are ignored.
        int width = starDrawable.getIntrinsicWidth() * (1 + maxStarCount) + starGap * (maxStarCount - 1);
        // Five thirds of the star height: a third above the row, the star, and a third below.
        int height = starDrawable.getIntrinsicHeight() * 2 / 3 + starDrawable.getIntrinsicHeight();
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int x = starDrawable.getIntrinsicWidth() / 3;
        int y = starDrawable.getIntrinsicHeight() / 3;
        float px = starDrawable.getIntrinsicWidth() / 2f;
        float py = starDrawable.getIntrinsicHeight() / 2f;

        for (int i = 0; i < visibleCount; ++i) {
            // Stars appear in order, so the first fully transparent star ends the loop and no
            // later star is drawn either.
            if (starAlphas[i] == 0) {
                return;
            }
            canvas.save();
            canvas.translate(x, y);
            // Scaling pivots on the star's centre so that growth spreads evenly around its slot.
            canvas.scale(starScales[i], starScales[i], px, py);
            starDrawable.setAlpha(starAlphas[i]);
            starDrawable.draw(canvas);
            canvas.restore();
            x += starGap + starDrawable.getIntrinsicWidth();
        }
    }

    private void updateStars() {
        // Each star follows the same curve, shifted by 200 ms: a 200 ms fade-in with scale rising
        // from 0 to 1.2, then 125 ms shrinking to 1.0. Example: at 100 ms star 0 has alpha 127 and
        // scale 0.6.
        if (animProgress < 200) {
            starAlphas[0] = (int) ((animProgress / 200.0f) * 255);
            starScales[0] = (animProgress / 200.0f) * 1.2f;
            starAlphas[1] = 0;
            starScales[1] = 0;
            starAlphas[2] = 0;
            starScales[2] = 0;
        } else if (animProgress < 325) {
            starAlphas[0] = 255;
            starScales[0] = 1.2f - ((animProgress - 200) / 125f) * 0.2f;
            starAlphas[1] = (int) (((animProgress - 200) / 200.0f) * 255);
            starScales[1] = ((animProgress - 200) / 200.0f) * 1.2f;
            starAlphas[2] = 0;
            starScales[2] = 0;
        } else if (animProgress < 400) {
            starAlphas[0] = 255;
            starScales[0] = 1.0f;
            starAlphas[1] = (int) (((animProgress - 200) / 200.0f) * 255);
            starScales[1] = ((animProgress - 200) / 200.0f) * 1.2f;
            starAlphas[2] = 0;
            starScales[2] = 0;
        } else if (animProgress < 525) {
            starAlphas[0] = 255;
            starScales[0] = 1.0f;
            starAlphas[1] = 255;
            starScales[1] = 1.2f - ((animProgress - 400) / 125f) * 0.2f;
            starAlphas[2] = (int) (((animProgress - 400) / 200.0f) * 255);
            starScales[2] = ((animProgress - 400.0f) / 200.0f) * 1.2f;
        } else if (animProgress < 600) {
            starAlphas[0] = 255;
            starScales[0] = 1.0f;
            starAlphas[1] = 255;
            starScales[1] = 1.0f;
            starAlphas[2] = (int) (((animProgress - 400) / 200.0f) * 255);
            starScales[2] = ((animProgress - 400.0f) / 200.0f) * 1.2f;
        } else {
            starAlphas[0] = 255;
            starScales[0] = 1.0f;
            starAlphas[1] = 255;
            starScales[1] = 1.0f;
            starAlphas[2] = 255;
            starScales[2] = 1.2f - ((animProgress - 600) / 125f) * 0.2f;
        }
    }
}
