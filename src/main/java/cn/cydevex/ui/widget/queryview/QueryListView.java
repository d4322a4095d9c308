/*
 * List form of the pull-to-refresh query view: it styles the inner ListView without dividers,
 * forwards binding, refresh and paging settings to its PullRefreshController, and can recreate
 * that controller after release through initialize. It also lets callers toggle list visibility
 * for empty states and relays this view's own scroll changes to a single listener.
 */
package cn.cydevex.ui.widget.queryview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.cydevex.data.list.QueryList;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.ui.Releasable;
import cn.cydevex.ui.widget.pulltorefresh.PullRefreshListView;

public class QueryListView extends PullRefreshListView implements Releasable{

    /**
     * Receives the values passed to this view's onScrollChanged, in the same order.
     */
    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private PullRefreshController helper;

    public QueryListView(Context context) {
        super(context);
        init(context);
    }

    public QueryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        helper = new PullRefreshController(context, this);

        ListView listView = getRefreshableView();
        // Transparent cache hint and selector, no dividers, and blocked descendant focus so rows
        // do not take focus from the list or draw their own highlight.
        listView.setCacheColorHint(0);
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        listView.setSelector(android.R.color.transparent);
        listView.setDivider(null);
    }

    public void bind(QueryList ds, DataSourceAdapter adapter) {
        helper.bindData(ds, adapter);
    }

    /**
     * Same as bind.
     */
    public void bindAdapter(QueryList ds, DataSourceAdapter adapter) {
        bind(ds, adapter);
    }

    /**
     * Makes the view bindable again after release(); before that it does nothing.
     */
    public void initialize() {
        // Keeps an existing controller, so calling it while bound does not drop the current
        // binding.
        if (helper == null) {
            helper = new PullRefreshController(getContext(), this);
        }
    }

    /**
     * Hides the list (its rows and headers) while there is nothing to show; pulling to refresh
     * still works.
     */
    public void showEmpty() {
        getRefreshableView().setVisibility(INVISIBLE);
    }

    /**
     * Undoes showEmpty.
     */
    public void showContent() {
        getRefreshableView().setVisibility(VISIBLE);
    }

    public void refreshFromTop() {
        ListView listView = getRefreshableView();
        listView.setSelection(0);
        helper.startRefresh();
    }

    /**
     * 设置{@link QueryListView#bind(QueryList, DataSourceAdapter)}绑定的对象is loadmoreable时，
     * 允许在最后一个元素可见的时候自动调用{@link QueryList#queryMore()}进行加载更多。
     */
    public void setLoadMoreOnLastItemVisible(boolean autoLoadMoreOnLastItemVisible) {
        helper.setLoadMoreOnLastItemVisible(autoLoadMoreOnLastItemVisible);
    }

    public void disablePullFromStart() {
        helper.disablePullFromStart();
    }

    public void enablePullFromStart() {
        helper.enablePullFromStart();
    }

    /**
     * Call initialize before binding again; until then helper is null and the forwarding methods
     * cannot be used.
     */
    @Override
    public void release() {
        if (helper != null) {
            helper.release();
            helper = null;
        }
    }

    /**
     * Only one listener is kept; setting another replaces it, and null turns forwarding off.
     */
    private OnScrollChangedListener scrollListener;

    public void setScrollChangeListener(OnScrollChangedListener l) {
        this.scrollListener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first, so the listener is notified after the view's own scroll
        // handling.
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
