/*
 * Lays out and paints a hint bubble whose arrow drawable sits at its left edge, with the rounded
 * bubble starting where the arrow ends, less the overlap. Width and height cover both parts, and
 * bubbleLeft gives the shared x at which both the background and the text begin.
 */
package com.alvevel.ui.widgets.hint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A bubble with the hint drawable (the arrow) on its left, at hintLocation of the bubble's height;
 * the arrow overlaps the bubble by hintOffset px so the two join. bgPadding is the corner radius.
 */
public class LeftMultiStyleAdapter extends StyleAdapter {

    /**
     * This is the arrow width minus the overlap, floored at 0. An arrow 12 px wide with hintOffset
     * 2 puts the bubble at x 10; an overlap of 15 would give 0.
     */
    private int bubbleLeft(HintAttrBuilder builder) {
        return Math.max(0, builder.hintDrawable.getBounds().width() - builder.hintOffset);
    }

    @Override
    void drawHint(HintAttrBuilder builder, Canvas canvas) {
        int hintHeight = builder.hintDrawable.getBounds().height();
        // Centres the arrow at hintLocation of the full height, then keeps it inside. Height 100,
        // location 0.5 and arrow 20 give top 40; location 0 gives -10, which is raised to 0.
        float top = getHeight(builder) * builder.hintLocation - hintHeight / 2f;
        top = Math.max(0, Math.min(top, getHeight(builder) - hintHeight));
        int save = canvas.save();
        canvas.translate(0, top);
        builder.hintDrawable.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    void drawBg(HintAttrBuilder builder, Canvas canvas, RectF bgRect) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(builder.bgColor);
        bgRect.set(bubbleLeft(builder), 0, getWidth(builder), getHeight(builder));
        canvas.drawRoundRect(bgRect, builder.bgPadding, builder.bgPadding, paint);
    }

    @Override
    void drawText(HintAttrBuilder builder, Canvas canvas) {
        int save = canvas.save();
        canvas.translate(bubbleLeft(builder) + builder.horizontalPadding,
                (getHeight(builder) - getLayoutHeight()) / 2f);
        layout.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    int getHeight(HintAttrBuilder builder) {
        return Math.max(bubbleHeight(builder), builder.hintDrawable.getBounds().height());
    }

    @Override
    int getWidth(HintAttrBuilder builder) {
        return bubbleLeft(builder) + getLayoutWidth() + 2 * builder.horizontalPadding;
    }
}
