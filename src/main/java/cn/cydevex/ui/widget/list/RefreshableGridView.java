package cn.cydevex.ui.widget.list;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The header grid PullRefreshGridView scrolls. It is also reached by the names GridListView,
 * ExtendedGridView and HeaderGridView.
 */
public class RefreshableGridView extends GridListView {

    public RefreshableGridView(Context context) {
        super(context);
    }

    public RefreshableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RefreshableGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
