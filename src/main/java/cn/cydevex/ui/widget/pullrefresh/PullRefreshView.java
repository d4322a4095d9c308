package cn.cydevex.ui.widget.pullrefresh;

import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshView;

/**
 * A name of PullToRefreshView; its Mode is the same enum.
 */
public interface PullRefreshView extends PullToRefreshView {
}
