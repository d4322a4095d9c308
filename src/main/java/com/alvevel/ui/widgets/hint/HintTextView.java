/*
 * Draws a hint bubble whose size and painting are delegated to the StyleAdapter of a bound
 * HintAttrBuilder; until one is bound it measures and draws as a plain View. Binding requests a
 * layout, after which measuring asks the adapter for width and height and drawing runs its three
 * draw steps.
 */
package com.alvevel.ui.widgets.hint;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 提供气泡的 TextView
 */
public class HintTextView extends View {

    private HintAttrBuilder builder;
    private RectF bgRect;


    public HintTextView(Context context) {
        super(context);
    }

    public HintTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HintTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public HintTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    void bindBuilder(HintAttrBuilder builder) {
        // Allocated once here and reused by drawBg on every draw.
        this.bgRect = new RectF();
        this.builder = builder;

        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (builder == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return ;
        }
        int height = builder.styleAdapter.getHeight(builder);
        int width = builder.styleAdapter.getWidth(builder);
        // A too-narrow bubble is widened to minWidth and half the shortfall is added to the
        // builder's horizontalPadding; width 80 with minWidth 100 adds 10 and measures 100.
        if (width < builder.minWidth) {
            int offset = (builder.minWidth - width) / 2;
            builder.horizontalPadding += offset;
            width = builder.minWidth;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (null == builder) {
            return;
        }

        // The call order sets stacking: background over the hint icon, text on top.
        builder.styleAdapter.drawHint(builder, canvas);
        builder.styleAdapter.drawBg(builder, canvas, bgRect);
        builder.styleAdapter.drawText(builder, canvas);
    }
}
