package cn.cydevex.ui.widget.pulltorefresh;

/**
 * A name of PullToRefreshView whose listener receives the view as a PullRefreshView.
 */
public interface PullRefreshView extends PullToRefreshView {

    interface OnRefreshListener extends OnRefreshListener2<PullRefreshView> {
    }
}
