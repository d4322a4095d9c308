/*
 * A TextView that outlines its text by drawing it twice: once with a stroked, fake-bold paint in
 * the border colour, then normally on top. TextView draws with its current text colour field, so
 * onDraw swaps that field by reflection for the stroke pass and then restores the colour, paint
 * style and stroke. onMeasure grows the view by the stroke width on every side so the outline has
 * room.
 */
package com.alvevel.reading.product.ui.pages.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import java.lang.reflect.Field;

public class BoarderTextView extends AppCompatTextView {

    private int strokeWidth;
    private int strokeColor;

    public BoarderTextView(Context context) {
        super(context);
    }

    public BoarderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoarderTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A thickness of 0 turns the border off; requestLayout is needed because the measured size
     * depends on it.
     */
    public void setBorder(int color, int thickness) {
        this.strokeWidth = thickness;
        this.strokeColor = color;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (strokeWidth != 0) {
            // Adds the stroke on both sides: thickness 3 turns a 100x40 measure into 106x46.
            setMeasuredDimension(getMeasuredWidth() + strokeWidth * 2, getMeasuredHeight() + strokeWidth * 2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeWidth != 0) {
            int textColor = getCurrentTextColor();
            setTextColorUseReflection(strokeColor);
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setFakeBoldText(true);
            getPaint().setStrokeWidth(strokeWidth);
            super.onDraw(canvas);
            setTextColorUseReflection(textColor);
            getPaint().setFakeBoldText(false);
            getPaint().setStrokeWidth(0);
            getPaint().setStyle(Paint.Style.FILL);
        }
        super.onDraw(canvas);
    }

    /**
     * Writes TextView's private mCurTextColor field; a failure is only logged, and the paint
     * colour is set in either case.
     */
    private void setTextColorUseReflection(int color) {
        try {
            Field textColorField = TextView.class.getDeclaredField("mCurTextColor");
            textColorField.setAccessible(true);
            textColorField.set(this, color);
            textColorField.setAccessible(false);
        }
        catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        getPaint().setColor(color);
    }
}
