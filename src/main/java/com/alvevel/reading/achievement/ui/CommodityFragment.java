/*
 * Shows a grid of commodities for one user and topic, and loads it only when the fragment is both
 * visible to the user and resumed. onActivityCreated reads the arguments and builds a
 * CommodityListRequest over the activity's DataProvider cache. It then binds that request and a
 * CommodityAdapter to the grid and registers itself for onLoadFinished, which clears needLoad on
 * success. Visibility changes, onResume, forceReload and EventBus events all go through
 * loadIfVisible, and hiding the fragment cancels a running query. updateLayout sizes columns and
 * spacing from the screen, both at creation and on refresh().
 */
package com.alvevel.reading.achievement.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import de.greenrobot.event.EventBus;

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
 * the next visibility change or onResume() retries it.
 */
public class CommodityFragment extends Fragment implements QueryList.OnLoadFinishedListener {
    private Unbinder unbinder;
    @BindView(R.id.id_stickynavlayout_innerscrollview)
    QueryGridView gvCommodity;
    private CommodityAdapter adapter;
    private CommodityListRequest dataSource;
    private long uid;
    private long topicId;
    /**
     * Starts true, and onActivityCreated sets it true again, so a recreated view loads once
     * without waiting for an event.
     */
    private boolean needLoad = true;

    /**
     * The hosting activity provides this. getData() is called separately for the request and for
     * the adapter.
     */
    public interface DataProvider {
        CommodityBitmapCache getData();
    }

    /**
     * These argument keys must match the keys read back in onActivityCreated(). If either is missing, uid and
     * topicId stay 0.
     */
    public static CommodityFragment newInstance(long topicId, long uid) {
        Bundle args = new Bundle();
        args.putLong("topic_id", topicId);
        args.putLong("uid", uid);

        CommodityFragment fragment = new CommodityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_commodity_list, container, false);
        // The Unbinder returned here is released in onDestroyView, which nulls gvCommodity.
        unbinder = ButterKnife.bind(this, v);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registration here is paired with unregister in onDestroyView, so onEventMainThread only
        // receives events while the view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        needLoad = true;
        Bundle b = getArguments();
        // With no arguments, uid and topicId keep their current values, which are 0 for a fresh
        // instance.
        if (b != null) {
            uid = b.getLong("uid", 0);
            topicId = b.getLong("topic_id", 0);
        }
        // The object returned by getActivity() must implement DataProvider, or this cast throws
        // ClassCastException.
        dataSource = new CommodityListRequest(uid, topicId,
                ((DataProvider) getActivity()).getData());
        dataSource.registerOnLoadFinishedListener(this);
        adapter = new CommodityAdapter(getActivity(), dataSource, uid, ((DataProvider) getActivity()).getData());
        // This relies on gvCommodity having been bound in onCreateView before this call.
        gvCommodity.setLoadMoreOnLastItemVisible(true);
        gvCommodity.bind(dataSource, adapter);
        gvCommodity.disablePullFromStart();
        updateLayout();
    }

    public void refresh() {
        updateLayout();
    }

    private void updateLayout() {
        int columns;
        // Pads get 2 columns in portrait and 4 in landscape. Phones get 2 in portrait and 3 in
        // landscape.
        if (DisplayUtil.isPad(getActivity())) {
            columns = DisplayUtil.isPortrait(getActivity()) ? 2 : 4;
        } else {
            columns = DisplayUtil.isPortrait(getActivity()) ? 2 : 3;
        }
        ((ExtendedGridView) gvCommodity.getRefreshableView()).setNumColumns(columns);
        float wScreen = DisplayUtil.getScreenWidth(getActivity());
        // Items are 5.76 times as wide as the spacing around them
        float itemWidth = wScreen / (columns * 5.76f + columns + 1);
        // Truncation gives 74 px in that example. The same value is used as the left padding, the
        // right padding and the horizontal spacing.
        int itemKeyLine = (int) itemWidth;
        ((ExtendedGridView) gvCommodity.getRefreshableView()).setPadding(itemKeyLine, 0,
                itemKeyLine, DisplayUtil.dpToPx(30, getActivity()));
        ((ExtendedGridView) gvCommodity.getRefreshableView()).setHorizontalSpacing(itemKeyLine);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            loadIfVisible();
        } else {
            // setUserVisibleHint can run before onActivityCreated has built dataSource, hence the
            // null check.
            if (null != dataSource) {
                // Cancelling does not touch needLoad, so an unfinished load is retried the next
                // time the fragment becomes visible.
                dataSource.cancelQuery();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadIfVisible();
    }

    /**
     * Both getUserVisibleHint() and isResumed() must hold. Otherwise the request waits for the next
     * setUserVisibleHint(true) or onResume() call.
     */
    private void loadIfVisible() {
        if (!needLoad) {
            return;
        }
        // If it is resumed but not visible, or visible before onResume, nothing is requested.
        // needLoad stays true for the later call.
        if (getUserVisibleHint() && isResumed()) {
            if (null != dataSource) {
                dataSource.refresh();
            }
        }
    }

    @Override
    public void onLoadFinished(boolean successful, boolean hasMore, String errorTip) {
        // hasMore and errorTip are ignored here. Only success changes the reload flag.
        if (successful) {
            needLoad = false;
        }
    }

    public void onEventMainThread(EnumValue event) {
        if (event.getType() == CommodityBitmapCache.PieceEvent.kPieceBitmapCreated) {
            // The event value is cast and unboxed to long, so a null or non-Long value would throw
            // here.
            long id = (Long) event.getValue();
            if (null != adapter) {
                adapter.refreshImage(id);
            }
        } else if (event.getType() == AchievementManager.ExpEventType.ShareCommodity) {

            // ShareCommodity marks the list stale even when hidden, so the reload happens on the
            // next visibility or resume.
            needLoad = true;
            loadIfVisible();

        } else if (event.getType() == AchievementManager.ExpEventType.ExchangeSucc) {
            // ExchangeSucc only marks the list stale while the fragment is user-visible. If it is
            // hidden, the event leaves needLoad unchanged.
            if (getUserVisibleHint()) {
                needLoad = true;
                loadIfVisible();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != unbinder) {
            unbinder.unbind();
        }
        EventBus.getDefault().unregister(this);
    }

    public void resetAdapter() {
        if (null != adapter) {
            // Only cached images in the adapter are dropped. The list data and needLoad are
            // untouched.
            adapter.clearImages();
        }
    }

    public void refreshAdapter() {
        if (null != adapter) {
            // Redraws rows from the data already loaded, without issuing a new request.
            adapter.notifyDataSetChanged();
        }
    }

    public void forceReload() {
        // Setting the flag first lets loadIfVisible pass its early return even after a successful
        // load.
        needLoad = true;
        loadIfVisible();
    }
}
