/*
 * Adjusts the text just before each draw: text taller than the view is shrunk, and text of more
 * than two lines is aligned to the top left.
 */
package com.alvevel.reading.product.ui.pages.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.Gravity;

import cn.cydevex.util.DisplayUtil;

public class ReadingBookTextView extends AppCompatTextView {
    public ReadingBookTextView(Context context) {
        super(context);
    }

    public ReadingBookTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadingBookTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ReadingBookTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Runs before super.onDraw so that the size and gravity changes apply to the layout being
        // drawn; the layout exists only after a measure pass.
        adjustTextLayout();
        super.onDraw(canvas);
    }

    private void adjustTextLayout() {
        Layout layout = getLayout();
        if (layout == null) {
            return;
        }

        // 文本超出控件高度时缩小字号
        if (layout.getHeight() > getHeight() && getTextSize() != 17) {
            setTextSize(17);
            setLineSpacing(DisplayUtil.dpToPx(8, getContext()), 1);
        }

        // 文本超过两行时靠左上对齐
        if (layout.getLineCount() > 2 && getGravity() != (Gravity.LEFT | Gravity.TOP)) {
            setGravity(Gravity.LEFT | Gravity.TOP);
        }
    }
}
