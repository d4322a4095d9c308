/*
 * Wraps a pull-to-refresh base around an AbsListView and decides from the list's child positions
 * when a pull may begin at the top or the bottom. Each constructor makes this view the list's
 * scroll listener. onScroll records whether the end is near, and onScrollStateChanged fires the
 * last-item listener once scrolling rests; both then forward to any listener given through
 * setOnScrollListener.
 */
package cn.cydevex.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Pull to refresh around an AbsListView. It also reports when the list has been scrolled to its
 * last item (OnLastItemVisibleListener), once the scrolling has come to rest.
 */
public abstract class PullToRefreshAbsListView<T extends View> extends PullRefreshBase<T>
        implements AbsListView.OnScrollListener {

    private OnLastItemVisibleListener lastItemVisibleListener;
    private AbsListView.OnScrollListener onScrollListener;
    private boolean lastItemVisible;

    public PullToRefreshAbsListView(Context context) {
        super(context);
        // This view takes the list's scroll listener slot, so an outside listener has to go
        // through setOnScrollListener, which chains it rather than replacing this one.
        listView().setOnScrollListener(this);
    }

    public PullToRefreshAbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        listView().setOnScrollListener(this);
    }

    private AbsListView listView() {
        return (AbsListView) getRefreshableView();
    }

    public void setAdapter(ListAdapter adapter) {
        listView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView().setOnItemClickListener(listener);
    }

    public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        lastItemVisibleListener = listener;
    }

    /**
     * Scroll events of the list are passed on to this listener too.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        onScrollListener = listener;
    }

    /**
     * True when the list is empty or its last item shows in full.
     */
    public boolean isLastItemVisible() {
        AbsListView list = listView();
        Adapter adapter = list.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        int lastIndex = adapter.getCount() - 1;
        int lastVisible = list.getLastVisiblePosition();
        if (lastVisible >= lastIndex) {
            // The child index is relative to the first visible position: with first 10 and last
            // visible 14 the child is 4. The row must end above the bottom padding, so a partly
            // shown last row does not count.
            View last = list.getChildAt(lastVisible - list.getFirstVisiblePosition());
            return last != null && last.getBottom() <= list.getHeight() - list.getListPaddingBottom();
        }
        return false;
    }

    @Override
    protected boolean isReadyForPullStart() {
        AbsListView list = listView();
        Adapter adapter = list.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        // Child 0 is position 0 here; its top must sit at or below the top padding, so a list
        // scrolled a few pixels into its first row cannot be pulled.
        if (list.getFirstVisiblePosition() == 0) {
            View first = list.getChildAt(0);
            return first != null && first.getTop() >= list.getListPaddingTop();
        }
        return false;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        return isLastItemVisible();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (lastItemVisibleListener != null) {
            // Kept only while a listener is set, and it counts one row short as the end: 20 items,
            // first 15 and 4 visible gives 19 >= 19, true.
            lastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
        }
        if (onScrollListener != null) {
            onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Uses the flag left by the latest onScroll, so a fling past the end fires once when it
        // stops rather than on every scroll frame.
        if (scrollState == SCROLL_STATE_IDLE && lastItemVisibleListener != null && lastItemVisible) {
            lastItemVisibleListener.onLastItemVisible();
        }
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(view, scrollState);
        }
    }
}
