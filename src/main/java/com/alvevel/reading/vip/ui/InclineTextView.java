/*
 * TextView that draws a filled diagonal band behind its text, with the band colored through
 * setBgColor.
 */
package com.alvevel.reading.vip.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import cn.cydevex.util.DisplayUtil;

public class InclineTextView extends AppCompatTextView{

    private Paint paint;


    public InclineTextView(Context context) {
        super(context);
        initPaint();
    }

    public InclineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public InclineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();

    }

    /**
     * Each constructor calls this before any draw, so paint is never null in onDraw.
     */
    public void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    public void setBgColor(int bgColor) {
        paint.setColor(bgColor);
        // Redraws so that the new band color shows.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rotates by -44 degrees about the view centre, so the text drawn by super afterwards is
        // rotated too.
        canvas.rotate(-44, getWidth() / 2, getHeight() / 2);
        // The band spans from -width to twice the width so it still covers the view after
        // rotation. Vertically it runs from 12dp above the middle down to the middle: on a 40px
        // canvas at density 2, that is y from -4 to 20.
        canvas.drawRect(-getWidth(),
                canvas.getHeight()/2 - DisplayUtil.dpToPx(12f, getContext()),
                canvas.getWidth() * 2,
                canvas.getHeight()/2,
                paint);
        super.onDraw(canvas);
    }
}
