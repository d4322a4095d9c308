/*
 * A pull-to-refresh container that scrolls vertically and wraps a StickyGridHeadersGridView built
 * from the same XML attributes.
 */
package com.alvevel.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshAbsListView;
import cn.cydevex.ui.widget.pulltorefresh.PullToRefreshView;

public class PullToRefreshStickyHeaderGridView extends PullToRefreshAbsListView {

    @Override
    protected View createRefreshableView(Context context, AttributeSet attrs) {
        return createGridView(context, attrs);
    }

    public PullToRefreshStickyHeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public PullToRefreshView.ScrollDirection getPullToRefreshScrollDirection() {
        return PullToRefreshView.ScrollDirection.VERTICAL;
    }

    /**
     * Creation hook that createRefreshableView delegates to, so a subclass can supply its own grid
     * of this type.
     */
    protected com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView createGridView(Context context, AttributeSet attrs) {
        return new com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView(context, attrs);
    }
}
