/*
 * A red badge showing a count in white. It is hidden at zero or below, capped at "99+", and drawn
 * as a circle or a pill depending on its measured width.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import cn.cydevex.util.DisplayUtil;

import com.alvevel.reading.R;

public class RedPointNumberView extends AppCompatTextView {

    private Paint paint = new Paint();

    public RedPointNumberView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.text_red));
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayUtil.dpToPx(12, context));
        setTextColor(getResources().getColor(R.color.white));
        int paddingV = DisplayUtil.dpToPx(1, context);
        int paddingH = DisplayUtil.dpToPx(5, context);
        setPadding(paddingH, paddingV, paddingH, paddingV);
        setData(0);
    }


    /**
     * Counts above 99 show as "99+". Zero or a negative count hides the view with GONE, which is
     * also the state the constructor leaves it in.
     */
    public void setData(int data) {
        if (data > 0) {
            if (data > 99) {
                setText("99+");
            } else {
                setText(Integer.toString(data));
            }
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // Widening to at least the height keeps short labels round instead of narrower than tall.
        width = Math.max(width, height);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes are rounded down to even numbers so the halves are whole pixels. Equal halves draw
        // a single circle. Otherwise two end circles joined by a rectangle make a pill: a 34x20
        // view gives circles centred at x 10 and 24 and a rect from 10 to 24. Drawn before
        // super.onDraw so the text sits on top.
        int width = getWidth() - getWidth() % 2;
        int height = getHeight() - getHeight() % 2;

        int radius = height / 2;
        if (width / 2 ==  radius) {
            canvas.drawCircle(width / 2, radius, width / 2, paint);
        } else {
            int otherCenter = getWidth() - radius;
            canvas.drawCircle(radius, radius, radius, paint);
            canvas.drawCircle(otherCenter, radius, radius, paint);
            canvas.drawRect(radius, 0, otherCenter, height, paint);
        }

        super.onDraw(canvas);
    }
}
