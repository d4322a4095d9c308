package com.alvevel.reading.achievement.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.q;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import a.a.a.c;

import cn.cydevex.EnumValue;
import cn.cydevex.data.list.QueryList;
import cn.cydevex.ui.widget.list.ExtendedGridView;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtil;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.achievement.data.CommodityBitmapCache;
import com.alvevel.reading.achievement.data.CommodityListRequest;

/**
 * Reloads the commodity grid only while needLoad is set. A load that fails leaves the flag set, so
 * the next visibility change or w() retries it.
 */
public class CommodityFragment extends q implements QueryList.OnLoadFinishedListener {
    private Unbinder unbinder;
    @BindView(R.id.id_stickynavlayout_innerscrollview)
    QueryGridView gvCommodity;
    private CommodityAdapter adapter;
    private CommodityListRequest dataSource;
    private long uid;
    private long topicId;
    private boolean needLoad = true;

    public interface DataProvider {
        CommodityBitmapCache getData();
    }

    /**
     * These argument keys must match the keys read back in d(). If either is missing, uid and
     * topicId stay 0.
     */
    public static CommodityFragment newInstance(long topicId, long uid) {
        Bundle args = new Bundle();
        args.putLong("topic_id", topicId);
        args.putLong("uid", uid);

        CommodityFragment fragment = new CommodityFragment();
        fragment.g(args);
        return fragment;
    }

    @Nullable
    @Override
    public View a(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_commodity_list, container, false);
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void a(View view, @Nullable Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        c.a().a(this);
    }

    @Override
    public void d(@Nullable Bundle savedInstanceState) {
        super.d(savedInstanceState);
        needLoad = true;
        Bundle b = i();
        if (b != null) {
            uid = b.getLong("uid", 0);
            topicId = b.getLong("topic_id", 0);
        }
        // The object returned by l() must implement DataProvider, or this cast throws
        // ClassCastException.
        dataSource = new CommodityListRequest(uid, topicId,
                ((DataProvider) l()).getData());
        dataSource.registerOnLoadFinishedListener(this);
        adapter = new CommodityAdapter(l(), dataSource, uid, ((DataProvider) l()).getData());
        // This relies on gvCommodity having been bound in a(LayoutInflater, ...) before this call.
        gvCommodity.setLoadMoreOnLastItemVisible(true);
        gvCommodity.bind(dataSource, adapter);
        gvCommodity.disablePullFromStart();
        updateLayout();
    }

    public void refresh() {
        updateLayout();
    }

    /**
     * Columns are 2 in portrait on any device, and 4 in landscape on a pad or 3 in landscape
     * otherwise.
     */
    private void updateLayout() {
        int columns;
        if (DisplayUtil.isPad(l())) {
            columns = DisplayUtil.isPortrait(l()) ? 2 : 4;
        } else {
            columns = DisplayUtil.isPortrait(l()) ? 2 : 3;
        }
        ((ExtendedGridView) gvCommodity.getRefreshableView()).setNumColumns(columns);
        float wScreen = DisplayUtil.getScreenWidth(l());
        // Items are 5.76 times as wide as the spacing around them
        float itemWidth = wScreen / (columns * 5.76f + columns + 1);
        int itemKeyLine = (int) itemWidth;
        ((ExtendedGridView) gvCommodity.getRefreshableView()).setPadding(itemKeyLine, 0,
                itemKeyLine, DisplayUtil.dpToPx(30, l()));
        ((ExtendedGridView) gvCommodity.getRefreshableView()).setHorizontalSpacing(itemKeyLine);
    }

    @Override
    public void e(boolean isVisibleToUser) {
        super.e(isVisibleToUser);
        // Hiding cancels any query still in progress. needLoad stays set, so showing the fragment
        // again restarts it.
        if (isVisibleToUser) {
            loadIfVisible();
        } else {
            if (null != dataSource) {
                dataSource.cancelQuery();
            }
        }
    }

    @Override
    public void w() {
        super.w();
        loadIfVisible();
    }

    /**
     * Both u() and r() must hold. Otherwise the request waits for the next e(true) or w() call.
     */
    private void loadIfVisible() {
        if (!needLoad) {
            return;
        }
        if (u() && r()) {
            if (null != dataSource) {
                dataSource.refresh();
            }
        }
    }

    @Override
    public void onLoadFinished(boolean successful, boolean hasMore, String errorTip) {
        if (successful) {
            needLoad = false;
        }
    }

    public void onEventMainThread(EnumValue event) {
        // The event value must be a non-null Long id, because it is unboxed here.
        if (event.getType() == CommodityBitmapCache.PieceEvent.kPieceBitmapCreated) {
            long id = (Long) event.getValue();
            if (null != adapter) {
                adapter.refreshImage(id);
            }
        } else if (event.getType() == AchievementManager.ExpEventType.ShareCommodity) {

            needLoad = true;
            loadIfVisible();

        } else if (event.getType() == AchievementManager.ExpEventType.ExchangeSucc) {
            if (u()) {
                needLoad = true;
                loadIfVisible();
            }
        }
    }

    @Override
    public void g() {
        super.g();
        if (null != unbinder) {
            unbinder.unbind();
        }
        c.a().c(this);
    }

    /**
     * refresh() only recomputes columns and spacing and never reloads data; forceReload() does
     * that.
     */
    public void resetAdapter() {
        if (null != adapter) {
            adapter.notifyObservers();
        }
    }

    public void refreshAdapter() {
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    public void forceReload() {
        needLoad = true;
        loadIfVisible();
    }
}
