package com.alvevel.ui.widgets.hint;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A bubble with the hint drawable (the arrow) below it, at hintLocation of the bubble's width;
 * the arrow overlaps the bubble by hintOffset px so the two join. bgPadding is the corner radius.
 */
public class BottomMultiStyleAdapter extends StyleAdapter {

    @Override
    void drawHint(HintAttrBuilder builder, Canvas canvas) {
        int hintWidth = builder.hintDrawable.getBounds().width();
        float left = getWidth(builder) * builder.hintLocation - hintWidth / 2f;
        left = Math.max(0, Math.min(left, getWidth(builder) - hintWidth));
        int save = canvas.save();
        canvas.translate(left, bubbleHeight(builder) - builder.hintOffset);
        builder.hintDrawable.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    void drawBg(HintAttrBuilder builder, Canvas canvas, RectF bgRect) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(builder.bgColor);
        bgRect.set(0, 0, getWidth(builder), bubbleHeight(builder));
        canvas.drawRoundRect(bgRect, builder.bgPadding, builder.bgPadding, paint);
    }

    @Override
    void drawText(HintAttrBuilder builder, Canvas canvas) {
        int save = canvas.save();
        canvas.translate(builder.horizontalPadding, builder.verticalPadding);
        layout.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    int getHeight(HintAttrBuilder builder) {
        return bubbleHeight(builder) + builder.hintDrawable.getBounds().height() - builder.hintOffset;
    }

    @Override
    int getWidth(HintAttrBuilder builder) {
        return getLayoutWidth() + 2 * builder.horizontalPadding;
    }
}
