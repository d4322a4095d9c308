/*
 * Draws a seek bar with the played part in yellow and the rest in half-white as thick round-capped
 * lines inset by thumbPadding, a thumb drawable, and, while loading, a spinning icon redrawn every
 * 60 ms. A touch that lands within 15 dp of the current position starts a drag; moves update
 * dragProgress, which is drawn in place of progress, and lifting the finger reports it to the
 * DragProgressListener. setProgress is how playback updates move the bar.
 */
package com.alvevel.reading.productaudioplay.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.cydevex.util.DisplayUtil;

import com.alvevel.reading.R;

/**
 * 播放进度条
 */

public class PlayProgressView extends View {

    public interface DragProgressListener {
        void onDragProgress(float percent);
    }

    public PlayProgressView(Context context) {
        super(context);

        initResources();
    }

    public PlayProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        initResources();
    }

    public PlayProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initResources();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PlayProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initResources();
    }

    /**
     * 进度条两端给 thumb 留出的边距
     */
    private final int thumbPadding = DisplayUtil.dpToPx(10, getContext());
    private float progress = 0;
    private Paint paint;
    private Drawable progressThumb;
    private Drawable loadingIcon;
    /**
     * While true, onDraw shows dragProgress, so playback updates do not move the thumb under the
     * finger.
     */
    private boolean dragging;
    private float dragProgress;
    private DragProgressListener dragListener;
    private boolean loading;
    /**
     * Degrees; grows by 30 on each loading frame and resets to 0 in setIsLoading.
     */
    private long spinAngle;
    private Runnable redrawTask;

    /**
     * Each constructor calls this, so paint, both drawables and redrawTask are set before any
     * draw.
     */
    private void initResources() {
        paint = new Paint();
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(DisplayUtil.dpToPx(8, getContext()));

        progressThumb = ContextCompat.getDrawable(getContext(), R.drawable.icon_play_current);
        progressThumb.setBounds(0, 0, progressThumb.getIntrinsicWidth(), progressThumb.getIntrinsicHeight());

        loadingIcon = ContextCompat.getDrawable(getContext(), R.drawable.player_loading_small);
        loadingIcon.setBounds(0, 0, loadingIcon.getIntrinsicWidth(), loadingIcon.getIntrinsicHeight());

        redrawTask = new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is fixed at 30 dp; the width spec is passed through as given.
        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(DisplayUtil.dpToPx(30, getContext()), MeasureSpec.EXACTLY));
    }

    /**
     * @param progress 播放进度，0-1
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setIsLoading(boolean loading) {
        this.loading = loading;
        this.spinAngle = 0;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int x = (int) event.getX();
                // Example: width 300 px and progress 0.5 put the thumb at 150, so a touch at 160
                // starts a drag with dragProgress 0.5.
                int w = (int) (progress * getWidth());
                if (Math.abs(x - w) < DisplayUtil.dpToPx(15, getContext())) {
                    dragging = true;
                    if (getWidth() != 0) {
                        dragProgress = w / (float) getWidth();
                    }
                } else {
                    dragging = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging && dragListener != null) {
                    dragListener.onDragProgress(dragProgress);
                }
                invalidate();
                // dragging stays true until this posted runnable runs, so a draw in between still
                // shows the dragged position.
                post(new Runnable() {
                    @Override
                    public void run() {
                        dragging = false;
                    }
                });
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    x = (int) event.getX();
                    if (getWidth() != 0) {
                        // The fraction is taken over the inset track. Example: width 300,
                        // thumbPadding 30, x 180 give 150 / 240 = 0.625, and values are clamped to
                        // 0–1.
                        dragProgress = (x - thumbPadding) / (float) (getWidth() - thumbPadding * 2);
                        if (dragProgress < 0) {
                            dragProgress = 0;
                        }
                        if (dragProgress > 1) {
                            dragProgress = 1;
                        }
                    }
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                break;
            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    public void setOnDragProgressListener(DragProgressListener listener) {
        this.dragListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float p = dragging ? dragProgress : progress;

        // Played length in pixels, e.g. width 300, thumbPadding 30 and p 0.5 give 120.
        int count = (int) ((getWidth() - thumbPadding * 2) * p);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.player_yellow));
        canvas.translate(thumbPadding, thumbPadding);
        canvas.drawLine(0, 0, count, 0, paint);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.white_50));
        canvas.translate(count, 0);
        canvas.drawLine(0, 0, getWidth() - thumbPadding * 2 - count, 0, paint);

        // Shifting back by thumbPadding leaves the thumb's top-left corner at (count, 0).
        canvas.translate(-thumbPadding, -thumbPadding);
        progressThumb.draw(canvas);

        if (loading) {
            // 播放器正在加载，显示菊花
            canvas.translate(DisplayUtil.dpToPx(3, getContext()), DisplayUtil.dpToPx(3, getContext()));
            canvas.rotate(spinAngle, DisplayUtil.dpToPx(7, getContext()), DisplayUtil.dpToPx(7, getContext()));
            spinAngle += 30;
            loadingIcon.draw(canvas);

            // Rescheduling from onDraw keeps the icon spinning; removing first avoids stacking
            // redraws, and the first draw after loading ends stops the loop.
            removeCallbacks(redrawTask);
            postDelayed(redrawTask, 60);
        } else {
            removeCallbacks(redrawTask);
        }
    }
}
