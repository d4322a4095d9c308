/*
 * Adds nothing to ExtendedGridView: its three constructors only forward their arguments, so it
 * behaves exactly like HeaderGridView, which ExtendedGridView extends.
 */
package cn.cydevex.ui.widget.list;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A name of HeaderGridView.
 */
public class GridListView extends ExtendedGridView {

    public GridListView(Context context) {
        super(context);
    }

    public GridListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
