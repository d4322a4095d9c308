package cn.cydevex.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * Pull to refresh around a ListView, which takes the list attributes this view is inflated with.
 */
public class PullRefreshListView extends PullRefreshAdapterView<ListView> {

    public PullRefreshListView(Context context) {
        super(context);
    }

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        // The attributes carry this view's id too; the list gets the platform list id instead.
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public ScrollDirection getPullToRefreshScrollDirection() {
        return ScrollDirection.VERTICAL;
    }
}
