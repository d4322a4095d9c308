package cn.cydevex.ui.widget.refresh;

import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshView;

/**
 * A name of PullToRefreshView whose listener receives the view as a RefreshBase.
 */
public interface RefreshBase extends PullToRefreshView {

    interface OnRefreshListener extends OnRefreshListener2<RefreshBase> {
    }
}
