/*
 * Adds nothing to HeaderGridView: each constructor only forwards its arguments, so headers and
 * adapter wrapping behave exactly as there.
 */
package cn.cydevex.ui.widget.list;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A name of HeaderGridView.
 */
public class ExtendedGridView extends HeaderGridView {

    public ExtendedGridView(Context context) {
        super(context);
    }

    public ExtendedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
