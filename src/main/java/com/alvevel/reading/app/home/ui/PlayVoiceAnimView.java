/*
 * Draws short-lived bubble images that float across the view as a note value rises. setNote turns
 * thresholds in the note into bubbles through a three-step stage cycle, each Bubble runs its own
 * 4-second animation that moves, fades and scales it, and onDraw paints every live bubble. A
 * finished bubble removes itself from the list, and clearBubbles, also run on detach, ends and
 * releases the rest and resets the cycle.
 */
package com.alvevel.reading.app.home.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import cn.cydevex.ui.BezierPointEvaluator;
import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.R;

import java.util.ArrayList;

public class PlayVoiceAnimView extends View {

    private ValueAnimator animator;
    private ArrayList<Bubble> bubbles = new ArrayList<>();
    /**
     * 3 means the last third was emitted, so the next bubble must come from the first range; the
     * cycle goes 3, 1, 2, 3.
     */
    private int stage = 3;

    private int width;
    private int height;

    public PlayVoiceAnimView(Context context) {
        super(context);
    }

    public PlayVoiceAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width = getMeasuredWidth();
        height = getMeasuredHeight();
        // The width and height fields hold the measured size used for the bubble paths.
        setMeasuredDimension(width, height);
    }

    // emits one bubble per third of the note cycle, in order
    @Keep
    public void setNote(int note) {
        Bubble bubble = null;
        // With integer math the ranges are 1 to 1333, 1334 to 2666 and above 2666. For notes 500,
        // 900, 1500, 3000 from stage 3, bubbles appear at 500, 1500 and 3000; 900 matches nothing
        // since stage is already 1. A note that skips a range, such as 500 then 3000, emits
        // nothing until it returns to 1334 to 2666, and notes of 0 or less never emit.
        if (note > 0 && note <= 4 * 1000 / 3 && stage == 3) {
            bubble = new Bubble(R.drawable.icon_voice_play_hint_1);
            stage = 1;
        } else if (note > 4 * 1000 / 3 && note <= 8 * 1000 / 3 && stage == 1) {
            bubble = new Bubble(R.drawable.icon_voice_play_hint_1);
            stage = 2;
        } else if (note > 8 * 1000 / 3 && stage == 2) {
            bubble = new Bubble(R.drawable.icon_voice_play_hint_2);
            stage = 3;
        }
        if (bubble != null) {
            bubbles.add(bubble);
            bubble.start(new OnBubbleFinishedListener() {
                @Override
                public void onBubbleFinished(Bubble bubble) {
                    bubbles.remove(bubble);
                    invalidate();
                }
            });
        }
        // Bubble positions change only between repaints. They are redrawn on each animation
        // update and when a bubble finishes, setNote or clearBubbles invalidates.
        invalidate();
    }

    public void clearBubbles() {
        if (animator != null) {
            animator.end();
            animator = null;
        }

        // Iterates a copy because ending a bubble's animator runs its finish listener, which
        // removes it from bubbles during the loop.
        ArrayList<Bubble> copy = new ArrayList<>(bubbles);
        for (Bubble bubble : copy) {
            bubble.release();
        }
        bubbles.clear();

        // Resets the cycle so the next setNote in the first range emits a bubble again.
        stage = 3;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearBubbles();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Bubble bubble : bubbles) {
            bubble.draw(canvas);
        }
    }

    private class Bubble {
        private ValueAnimator animator;
        private Bitmap bitmap;
        private Paint paint;
        private Matrix matrix;
        private int x;
        private int y;
        private int alpha;
        private float scale;

        private OnBubbleFinishedListener listener;

        public Bubble(int drawableRes) {
            bitmap = AppComponents.getImageLoader().loadResourceBitmap(getContext(), drawableRes);
            // Path points use the size measured before this bubble was made, so a bubble created
            // before the first measure uses zero. The point runs from the bottom-right corner less
            // the bitmap size to (bitmap width, bitmap height), with (0, height) given to the
            // evaluator.
            animator = ObjectAnimator.ofObject(new BezierPointEvaluator(new Point(0, height)), new
                    Point(width - bitmap.getWidth(), height - bitmap.getHeight())
                    , new Point(bitmap.getWidth(), bitmap.getHeight()));
            animator.setDuration(4000);
            paint = new Paint();
            matrix = new Matrix();
        }

        public void start(OnBubbleFinishedListener listener) {
            this.listener = listener;
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Point point = (Point) animation.getAnimatedValue();
                    x = point.x;
                    y = point.y;

                    // fade and grow in during the first half, fade out during the second
                    if (animation.getAnimatedFraction() <= 0.5) {
                        // For fraction 0.25 this gives alpha 127 and scale 0.5; at 0.75 the else
                        // branch gives alpha 127 and scale 1.
                        alpha = (int) (animator.getAnimatedFraction() * 2 * 255);
                        scale = animator.getAnimatedFraction() * 2;
                    } else {
                        alpha = (int) ((1 - animator.getAnimatedFraction()) * 2 * 255);
                        scale = 1;
                    }
                    invalidate();
                }
            });

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (Bubble.this.listener != null) {
                        Bubble.this.listener.onBubbleFinished(Bubble.this);
                        // Clearing the listener makes this run once per bubble; with animator
                        // null, a later release does nothing.
                        Bubble.this.listener = null;
                        animator = null;
                    }
                }
            });
            animator.start();
        }

        public void release() {
            if (animator != null) {
                animator.end();
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }

        public void draw(Canvas canvas) {
            if (bitmap == null || bitmap.isRecycled()) {
                return;
            }
            canvas.save();
            canvas.translate(x, y);
            paint.setAlpha(alpha);
            // Scale is taken about the bitmap's centre, so while growing the image expands around
            // the midpoint of its box at (x, y).
            matrix.setScale(scale, scale, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            canvas.drawBitmap(bitmap, matrix, paint);
            canvas.restore();
        }

    }

    private interface OnBubbleFinishedListener {
        void onBubbleFinished(Bubble bubble);
    }
}
