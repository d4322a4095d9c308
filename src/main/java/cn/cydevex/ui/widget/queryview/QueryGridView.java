/*
 * Grid form of the pull-to-refresh query view: it styles the inner GridView and passes binding,
 * refresh and paging settings to a PullRefreshController that it owns until release.
 */
package cn.cydevex.ui.widget.queryview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.ui.Releasable;
import cn.cydevex.ui.widget.list.SelectableListView;
import cn.cydevex.ui.widget.pulltorefresh.PullRefreshGridView;

public class QueryGridView extends PullRefreshGridView implements Releasable{

    private PullRefreshController helper;

    public QueryGridView(Context context) {
        super(context);
        init(context);
    }

    public QueryGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        helper = new PullRefreshController(context, this);

        GridView gridView = getRefreshableView();

        // A zero cache color hint and a transparent selector keep the grid from drawing its own
        // scroll background or press highlight; blocking descendant focus keeps focusable child
        // views from taking focus away from the grid.
        gridView.setCacheColorHint(0);
        gridView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        gridView.setSelector(android.R.color.transparent);
    }

    public void bind(QueryList ds, DataSourceAdapter adapter) {
        helper.bindData(ds, adapter);
    }

    /**
     * Scrolls to the first item, then starts the refresh indicator through the controller.
     */
    public void refreshFromTop() {
        SelectableListView listView = (SelectableListView) getRefreshableView();
        listView.setSelection(0);
        helper.startRefresh();
    }

    /**
     * 设置{@link QueryGridView#bind(QueryList, DataSourceAdapter)}绑定的对象is loadmoreable时，
     * 允许在最后一个元素可见的时候自动调用{@link QueryList#queryMore()}进行加载更多。
     */
    public void setLoadMoreOnLastItemVisible(boolean autoLoadMoreOnLastItemVisible) {
        helper.setLoadMoreOnLastItemVisible(autoLoadMoreOnLastItemVisible);
    }

    public void disablePullFromStart() {
        helper.disablePullFromStart();
    }

    /**
     * After release the helper is null, so bind and the other forwarding methods must not be
     * called again on this view.
     */
    @Override
    public void release() {
        if (helper != null) {
            helper.release();
            helper = null;
        }
    }
}
