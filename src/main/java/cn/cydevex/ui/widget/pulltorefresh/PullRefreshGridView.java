package cn.cydevex.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import cn.cydevex.resource.R2;
import cn.cydevex.ui.widget.list.RefreshableGridView;

/**
 * Pull to refresh around a grid that takes the grid attributes this view is inflated with
 * (numColumns, spacing...) and accepts header views.
 */
public class PullRefreshGridView extends PullRefreshAdapterView<GridView> {

    public PullRefreshGridView(Context context) {
        super(context);
    }

    public PullRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        RefreshableGridView gridView = new RefreshableGridView(context, attrs);
        // The attributes carry this view's id too; the grid gets its own.
        gridView.setId(R2.Id.gridview);
        return gridView;
    }

    @Override
    public ScrollDirection getPullToRefreshScrollDirection() {
        return ScrollDirection.VERTICAL;
    }
}
