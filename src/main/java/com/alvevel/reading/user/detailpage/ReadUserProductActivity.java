/*
 * Shows the signed-in user's own products in a list, or an empty-state view whose action opens the
 * book difficulty list. A ProductListLoader keyed by the user's uid feeds ReadProductAdapter
 * through the QueryListView, and this activity listens to the same loader both as load listener
 * and data observer. Each successful load or data change re-evaluates whether the adapter is empty
 * and swaps the list and empty view accordingly. A ProductPublishFinish event forces a loader
 * refresh, so a newly published product appears without reopening the screen.
 */
package com.alvevel.reading.user.detailpage;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.data.list.Loader;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.level.BookDifficultyListActivity;
import com.alvevel.reading.product.picturebook.ProductListLoader;
import com.alvevel.reading.product.picturebook.ProductManager;

public class ReadUserProductActivity extends BaseActivity
        implements DataSource.DataObserver, Loader.LoadListener {

    private long mUserId;
    private QueryListView mLvProductList;
    private ProductListLoader mLoader;
    private ReadProductAdapter mAdapter;
    private View mEmptyView;
    private TextView mTvEmptyAction;

    /**
     * Opens the screen through the router path rather than by class, unlike start below.
     */
    public static void open(Activity activity) {
        Router.getInstance().open(activity, "/user/products");
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, ReadUserProductActivity.class));
    }

    @Override
    protected boolean initData() {
        getIntent();
        mUserId = AppComponents.getAccountManager().getUid();
        // Returns false only when the account manager reports -1 as the uid; every later step
        // builds on this uid.
        return mUserId != -1;
    }

    @Override
    protected void getViews() {
        mLvProductList = (QueryListView) findViewById(R.id.lvProductList);
        mEmptyView = findViewById(R.id.vgEmpty);
        mTvEmptyAction = (TextView) findViewById(R.id.tvEmptyAction);
    }

    @Override
    protected void initViews() {
        // The loader is created here, so registerListeners, which attaches to mLoader, relies on
        // initViews having run first.
        mLoader = new ProductListLoader(1, mUserId);

        mAdapter = new ReadProductAdapter(this, mLoader);

        mLvProductList.bind(mLoader, mAdapter);
        // Pull-to-refresh from the top is turned off, so reloads come from load() here and the
        // publish event handler.
        mLvProductList.disablePullFromStart();
        mLoader.load();
    }

    @Override
    protected void registerListeners() {
        mLoader.addLoadListener(this);
        mLoader.addDataObserver(this);

        mTvEmptyAction.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                BookDifficultyListActivity.open(ReadUserProductActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onEventMainThread(EnumValue event) {
        super.onEventMainThread(event);

        if (event.getType() == ProductManager.ProductEvent.ProductPublishFinish) {
            // Reloads the list when a product publish finishes so the new entry shows.
            mLoader.refresh();
        }
    }

    @Override
    public void onLoaded(boolean succeed, boolean dirty, String errMsg) {
        // On failure only a toast is shown and the list/empty visibility is left as it was.
        if (succeed) {
            refreshEmptyState();
        } else {
            ToastUtil.show(errMsg);
        }
    }

    /**
     * Exactly one of the list and the empty view is visible: a count of 0 hides the list and shows
     * the empty view, any count above 0 does the reverse.
     */
    private void refreshEmptyState() {
        if (mAdapter.getCount() == 0) {
            mLvProductList.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mLvProductList.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDataChanged() {
        // Called for data changes outside of load completion too, keeping the empty view in step
        // with the adapter.
        refreshEmptyState();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_read_user_product;
    }
}
