/*
 * Connects a pull-to-refresh adapter view to a QueryList and its DataSourceAdapter. Pulls from the
 * start call refresh, while pulls from the end and reaching the last row call queryMore. The list
 * reports back through the query-finish and clear callbacks, which stop the refresh indicator and
 * recompute the allowed pull directions from hasMore. The adapter's data callback keeps requesting
 * pages while the last row stays visible. bindData must run before pulls can reach a list, and
 * release detaches the list and releases the adapter.
 */
package cn.cydevex.ui.widget.queryview;

import android.content.Context;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.Toast;

import cn.cydevex.data.list.DataSource.DataObserver;
import cn.cydevex.data.list.QueryList;
import cn.cydevex.ui.DataSourceAdapter;
import cn.cydevex.ui.widget.pulltorefresh.PullRefreshAdapterView;
import cn.cydevex.ui.widget.pulltorefresh.PullRefreshBase;

/**
 * 此类封装Pull Refresh类型UI行为。
 */
class PullRefreshController implements DataObserver, QueryList.OnQueryFinishListener, QueryList.OnClearListener {
    private PullRefreshAdapterView refreshView;
    private DataSourceAdapter adapter;
    private QueryList dataSource;
    private Context context;
    /**
     * Defaults to true, so automatic paging on reaching the last row is on unless the owning view
     * turns it off; it gates both the last-item listener and onListUpdate.
     */
    private boolean loadMoreOnLastItemVisible = true;



    public PullRefreshController(Context context, PullRefreshAdapterView refreshableWidget) {
        this.context = context;
        this.refreshView = refreshableWidget;
    }

    /**
     * Installs new listener objects on each call; every callback reads dataSource when it fires,
     * so it follows later rebinds and does nothing once release has cleared it.
     */
    private void setupListeners() {
        refreshView.setOnRefreshListener(new PullRefreshBase.OnRefreshListener<AbsListView>() {
            @Override
            public void onPullFromStart(PullRefreshBase<AbsListView> refreshView) {
                if (dataSource != null) {
                    dataSource.refresh();
                }
            }

            @Override
            public void onPullFromEnd(PullRefreshBase<AbsListView> refreshView) {
                if (dataSource != null) {
                    dataSource.queryMore();
                }
            }
        });

        refreshView.setOnLastItemVisibleListener(new PullRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible() {
                // Also requires hasMore, so reaching the end of a fully loaded list sends no
                // query.
                if (loadMoreOnLastItemVisible && dataSource != null && dataSource.hasMore()) {
                    dataSource.queryMore();
                }
            }
        });
    }

    /**
     * Rebinding the same list skips reattachment, while a different adapter causes the old one to
     * be released and unsubscribed before the new one is set on the view and observed.
     */
    void bindData(QueryList ds, DataSourceAdapter adapter) {
        setupListeners();
        attachDataSource(ds);
        if (this.adapter != null && this.adapter != adapter) {
            this.adapter.release();
            this.adapter.removeDataObserver(this);
        }
        this.adapter = adapter;
        this.refreshView.setAdapter(adapter);
        this.adapter.addDataObserver(this);
    }

    private void attachDataSource(QueryList ds) {
        if (dataSource == ds) {
            return;
        }

        // Cancels any query still running on the previous list and drops this controller's
        // callbacks from it, so a late result from it cannot end the indicator or change the mode
        // for the new list.
        detachDataSource();

        dataSource = ds;
        dataSource.registerOnQueryFinishListener(this);
        dataSource.registerOnClearListener(this);
        // Stops any indicator left over from the previous list, then sets the pull directions from
        // the new list's hasMore.
        refreshView.onRefreshComplete();
        updateMode();
    }

    /**
     * Only the end half of the mode follows hasMore and the start half is left as it is, so a
     * choice made by disablePullFromStart survives. For example, BOTH with no more pages becomes
     * PULL_FROM_START and returns to BOTH once hasMore is true again, while MANUAL_REFRESH_ONLY
     * becomes PULL_FROM_END. dataSource must be non-null here.
     */
    private void updateMode() {
        PullRefreshBase.Mode curMode = refreshView.getMode();
        PullRefreshBase.Mode newMode;
        if (dataSource.hasMore()) {
            if (PullRefreshBase.Mode.PULL_FROM_START == curMode) {
                newMode = PullRefreshBase.Mode.BOTH;
            } else if (PullRefreshBase.Mode.MANUAL_REFRESH_ONLY == curMode){
                newMode = PullRefreshBase.Mode.PULL_FROM_END;
            } else {
                newMode = curMode;
            }
        } else {
            if (PullRefreshBase.Mode.BOTH == curMode) {
                newMode = PullRefreshBase.Mode.PULL_FROM_START;
            } else if (PullRefreshBase.Mode.PULL_FROM_END == curMode) {
                newMode = PullRefreshBase.Mode.MANUAL_REFRESH_ONLY;
            } else {
                newMode = curMode;
            }
        }

        refreshView.setMode(newMode);
    }

    /**
     * Mirror of updateMode for the start half: BOTH becomes PULL_FROM_END and PULL_FROM_START
     * becomes MANUAL_REFRESH_ONLY, leaving the end half alone.
     */
    public void disablePullFromStart() {
        PullRefreshBase.Mode curMode = refreshView.getMode();
        PullRefreshBase.Mode newMode;
        if (PullRefreshBase.Mode.BOTH == curMode) {
            newMode = PullRefreshBase.Mode.PULL_FROM_END;
        } else if (PullRefreshBase.Mode.PULL_FROM_START == curMode) {
            newMode = PullRefreshBase.Mode.MANUAL_REFRESH_ONLY;
        } else {
            newMode = curMode;
        }

        refreshView.setMode(newMode);
    }

    /**
     * Undoes disablePullFromStart: PULL_FROM_END becomes BOTH and MANUAL_REFRESH_ONLY becomes
     * PULL_FROM_START; other modes are kept.
     */
    public void enablePullFromStart() {
        PullRefreshBase.Mode curMode = refreshView.getMode();
        PullRefreshBase.Mode newMode;
        if (curMode == PullRefreshBase.Mode.PULL_FROM_END) {
            newMode = PullRefreshBase.Mode.BOTH;
        } else if (curMode == PullRefreshBase.Mode.MANUAL_REFRESH_ONLY) {
            newMode = PullRefreshBase.Mode.PULL_FROM_START;
        } else {
            newMode = curMode;
        }
        refreshView.setMode(newMode);
    }

    void startRefresh() {
        refreshView.setRefreshing();
    }

    void setLoadMoreOnLastItemVisible(boolean autoLoadMoreOnLastItemVisible) {
        this.loadMoreOnLastItemVisible = autoLoadMoreOnLastItemVisible;
    }

    @Override
    public void onQueryFinish(boolean opSuc, boolean append, String tip) {
        refreshView.onRefreshComplete();
        updateMode();

        // Shows the tip only for a failed query with a non-empty message; a successful query shows
        // nothing even if a tip is passed.
        if (!opSuc && !TextUtils.isEmpty(tip)) {
            Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs when the adapter reports new data. If the last row is still on screen, as when one page
     * is too short to fill it, the next page is requested; each arriving page repeats the check,
     * so loading continues until the screen is filled or hasMore is false.
     */
    @Override
    public void onListUpdate() {
        if (loadMoreOnLastItemVisible && refreshView != null && refreshView.isLastItemVisible()) {
            if (dataSource != null && dataSource.hasMore()) {
                dataSource.queryMore();
            }
        }
    }

    @Override
    public void onListClear() {
        // Ends any running refresh and re-evaluates the pull directions for the emptied list.
        refreshView.onRefreshComplete();
        updateMode();
    }

    /**
     * The view's listeners stay installed but find dataSource null and do nothing.
     */
    void release() {
        detachDataSource();

        if (adapter != null) {
            adapter.release();
            adapter.removeDataObserver(this);
            adapter = null;
        }
    }

    /**
     * Afterwards dataSource is null, so attachDataSource will accept any list, including the one
     * just detached.
     */
    private void detachDataSource() {
        if (dataSource != null) {
            dataSource.cancelQuery();
            dataSource.unregisterOnQueryFinishListener(this);
            dataSource.unregisterOnClearListener(this);
            dataSource.unregisterObserver(this);
            dataSource = null;
        }
    }
}
