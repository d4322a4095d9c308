package cn.cydevex.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

/**
 * PullToRefreshAbsListView for views known to be AbsListViews (lists and grids).
 */
public abstract class PullRefreshAdapterView<T extends AbsListView> extends PullToRefreshAbsListView<T> {

    public PullRefreshAdapterView(Context context) {
        super(context);
    }

    public PullRefreshAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
