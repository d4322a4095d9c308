package com.alvevel.ui.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned text at the given size in px, set off from the text before it by a space a
 * quarter of that size wide, on the same baseline.
 */
public class SpaceSpan extends ReplacementSpan {

    private final int textSize;

    public SpaceSpan(int textSizePx) {
        this.textSize = textSizePx;
    }

    private Paint sized(Paint paint) {
        Paint sized = new Paint(paint);
        sized.setTextSize(textSize);
        return sized;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(textSize / 4f + sized(paint).measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        canvas.drawText(text, start, end, x + textSize / 4f, y, sized(paint));
    }
}
