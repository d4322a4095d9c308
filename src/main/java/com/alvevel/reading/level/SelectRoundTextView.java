/*
 * Text view that paints a filled circle behind its text, in the color setColor gives it; when
 * selected, the circle sits inside a larger white one. fillColor is 0, a transparent color, until
 * setColor is called.
 */
package com.alvevel.reading.level;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.TalkApplication;

import com.alvevel.reading.R;

public class SelectRoundTextView extends AppCompatTextView {
    private Paint paint;
    private int fillColor;
    /**
     * The fill circle is drawn this much smaller than its radius, which leaves the white ring when
     * the view is selected.
     */
    public int strokeWidth = DisplayUtil.dpToPx(2.0F, TalkApplication.getInstance());

    public SelectRoundTextView(Context context) {
        super(context);
        initPaint();
    }

    public SelectRoundTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public SelectRoundTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
    }

    public void setColor(String colorStr) {
        try {
            fillColor = Color.parseColor(colorStr);
        } catch (Exception e) {
            // A null or unparsable string falls back to main_orange, because every exception from
            // parsing is caught.
            fillColor = ContextCompat.getColor(getContext(), R.color.main_orange);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centeX = getWidth() / 2;
        int centerY = getHeight() / 2;
        // The radius is half the smaller side; a 100x80 view gives 40.
        int radius = Math.min(centeX, centerY);
        if (isSelected()) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(centeX, centerY, radius, paint);
        } else {
            // Unselected, the radius shrinks: (int)(40 / 1.13) = 35, so the fill is 35 minus
            // strokeWidth. Selected, the white circle is drawn at 40 and the fill at 40 minus
            // strokeWidth.
            radius = (int) (radius / 1.13);
        }
        paint.setColor(fillColor);
        canvas.drawCircle(centeX, centerY, radius - strokeWidth, paint);
        // The text is drawn last, so it appears above both circles.
        super.onDraw(canvas);
    }
}
