/*
 * Replaces a run of text with the same text redrawn at a fixed px size inside a rounded
 * translucent black pill. getSize reserves the text width plus half the text size of padding on
 * each side. draw calls getSize for the pill width, so the pill fills exactly the reserved space.
 * Both work on copies of the line's paint and leave the caller's paint unchanged.
 */
package com.alvevel.ui.span;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned text at the given size in px on a pill-shaped background a shade darker
 * than what is under it, centred on the line.
 */
public class RoundBackgroundSpan extends ReplacementSpan {

    /**
     * Alpha 0x1A is 26 of 255, about 10% black over the background.
     */
    private static final int BACKGROUND = Color.argb(0x1A, 0, 0, 0);

    private final int textSize;

    public RoundBackgroundSpan(int textSizePx) {
        this.textSize = textSizePx;
    }

    private Paint sized(Paint paint) {
        Paint sized = new Paint(paint);
        sized.setTextSize(textSize);
        return sized;
    }

    private float padding() {
        return textSize / 2f;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // At size 40 px, text measuring 100 px gives 100 + 2 * 20 = 140 px.
        return Math.round(sized(paint).measureText(text, start, end) + 2 * padding());
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                     int bottom, Paint paint) {
        Paint textPaint = sized(paint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        float centerY = (top + bottom) / 2f;
        // padding() / 2 is a quarter of the text size: at 40 px the pill is the text height plus
        // 10.
        float pillHeight = textHeight + padding() / 2;
        RectF rect = new RectF(x, centerY - pillHeight / 2, x + getSize(paint, text, start, end, null),
                centerY + pillHeight / 2);
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(BACKGROUND);
        // A radius of half the pill height makes both ends full semicircles.
        canvas.drawRoundRect(rect, pillHeight / 2, pillHeight / 2, bgPaint);
        // Ascent is negative, so subtracting half of ascent + descent puts the middle of the
        // glyphs on the middle of the line rather than on the line's own baseline y.
        float baseline = centerY - (metrics.ascent + metrics.descent) / 2;
        canvas.drawText(text, start, end, x + padding(), baseline, textPaint);
    }
}
