package com.alvevel.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A TextView whose right compound drawable is a button of its own: a tap on it goes to the
 * drawable click listener instead of the view's click listener.
 */
public class DrawableClickableTextView extends AppCompatTextView {

    private OnClickListener drawableClickListener;

    public DrawableClickableTextView(Context context) {
        super(context);
    }

    public DrawableClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableClickableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Null makes the drawable part of the text again.
     */
    public void setDrawableClickListener(OnClickListener listener) {
        drawableClickListener = listener;
    }

    private boolean isOnRightDrawable(MotionEvent event) {
        Drawable right = getCompoundDrawables()[2];
        if (right == null) {
            return false;
        }
        int drawableStart = getWidth() - getPaddingRight() - right.getBounds().width();
        return event.getX() >= drawableStart && event.getX() <= getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawableClickListener != null && isOnRightDrawable(event)) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                drawableClickListener.onClick(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
