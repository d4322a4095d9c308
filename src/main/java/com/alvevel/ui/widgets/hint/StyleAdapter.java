/*
 * Base for the styles that size and paint a HintTextView's bubble: it turns the builder's text
 * settings into a StaticLayout, and subclasses supply the hint, background and text drawing and
 * the view's width and height. prepareLayout must run before any getter or draw method, because
 * the layout field is null until then.
 */
package com.alvevel.ui.widgets.hint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public abstract class StyleAdapter {
    protected StaticLayout layout;

    /**
     * Builds a TextPaint from the builder's colour and size with the screen density, picks a wrap
     * width and lays the text out at it.
     */
    protected void prepareLayout(HintAttrBuilder builder) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager)builder.context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

        TextPaint textPaint = new TextPaint();
        textPaint.density = metrics.density;
        textPaint.setColor(builder.textColor);
        textPaint.setTextSize(builder.textPaint.getTextSize());
        textPaint.setAntiAlias(true);

        // An unset width becomes the widest line at unlimited width, capped at maxWidth and
        // written back; lines of 120.3 and 95 px give 121, and a maxWidth of 100 makes it 100 so
        // the text wraps.
        if (builder.width == -1) {
            int lineWidth = measureLineWidth(builder, builder.text, textPaint);
            builder.width = lineWidth > builder.maxWidth ? builder.maxWidth : lineWidth;
        }

        layout = new StaticLayout(
                builder.text,
                textPaint,
                builder.width,
                builder.alignment,
                1.0f,
                builder.lineSpacing,
                true);
    }

    abstract void drawHint(HintAttrBuilder builder, Canvas canvas);

    abstract void drawBg(HintAttrBuilder builder, Canvas canvas, RectF bgRect);

    abstract void drawText(HintAttrBuilder builder, Canvas canvas);

    abstract int getHeight(HintAttrBuilder builder);

    abstract int getWidth(HintAttrBuilder builder);

    private int measureLineWidth(HintAttrBuilder builder, CharSequence text, TextPaint textPaint) {
        // With no practical wrap width, lines break only at explicit newlines; prepareLayout then
        // replaces this layout.
        layout = new StaticLayout(
                text,
                textPaint,
                Integer.MAX_VALUE,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                builder.lineSpacing,
                true);

        int maxWidth = 0;
        for (int i = 0; i < layout.getLineCount(); ++i) {
            // Fractional pixels are rounded up so each line fits in the measured width.
            int width = (int) Math.ceil(layout.getLineWidth(i));
            if (width > maxWidth) {
                maxWidth = width;
            }
        }

        return maxWidth;
    }

    protected int getLayoutWidth() {
        return layout.getWidth();
    }

    protected int getLayoutHeight() {
        return layout.getHeight();
    }

    /** The bubble around the text: the text's height and the vertical padding above and below. */
    protected int bubbleHeight(HintAttrBuilder builder) {
        return getLayoutHeight() + 2 * builder.verticalPadding;
    }

}
