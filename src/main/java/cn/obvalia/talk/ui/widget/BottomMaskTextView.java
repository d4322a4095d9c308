/*
 * Draws a circle in the black_40 colour behind the text; its diameter equals the view width and it
 * rests on the bottom edge.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.alvevel.reading.R;

/**
 * 底部绘制圆形蒙版的TextView，圆的直径等于控件宽度
 */
public class BottomMaskTextView extends AppCompatTextView {

    private Paint paint;

    public BottomMaskTextView(Context context) {
        super(context);
        initPaint();
    }

    public BottomMaskTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public BottomMaskTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(getContext(), R.color.black_40));
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int width = getWidth();
        int height = getHeight();

        int r = width / 2;

        // The centre sits r above the bottom, so the circle touches the bottom and both sides. For
        // a 100x150 view it is centred at (50,100) and spans y 50 to 150. It is drawn before
        // super.onDraw so the text lands on top.
        canvas.drawCircle(r, (height - r), r, paint);

        super.onDraw(canvas);
    }
}
