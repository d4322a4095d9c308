/*
 * Explain page for one difficulty, built from two lists on the same endpoint. Lock type 1 feeds
 * the main grid through UnlockExplainProductAdapter and loads more on scroll. Lock type 2, capped
 * at 6, feeds the header's locked grid, whose products report selection here. Selecting one starts
 * a share or sign-in unlock. Both lists refresh after a success here or after an unlock event
 * posted by LockExplainListActivity.
 */
package com.alvevel.reading.explain.ui;

import android.app.Activity;
import android.content.Intent;

import cn.cydevex.EnumValue;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.list.HeaderGridView;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.LockType;
import com.alvevel.reading.book.data.PictureBookApi;
import com.alvevel.reading.explain.model.ExplainListModel;
import com.alvevel.reading.explain.model.ExplainUnlocker;
import com.alvevel.reading.product.picturebook.ProductInfo;

public class LevelExplainListActivity extends BaseActivity implements DataSource.DataObserver
        , PictureBookApi.UnlockCallback, ExplainProductAdapter.ProductSelectListener {
    private QueryGridView gridView;
    private ExplainHeadView headView;
    private ExplainListModel shareList;
    private ExplainListModel signInList;
    private ExplainProductAdapter signInAdapter;
    private UnlockExplainProductAdapter shareAdapter;
    /**
     * Read from the intent extra; 0 when the extra is absent.
     */
    private int difficulty;

    /**
     * Opens the page through a route string that carries the difficulty; launch starts it directly
     * with an intent extra.
     */
    public static void requestList(Activity activity, int difficulty) {
        Router.getInstance().open(activity, String.format("/picturebook/explain/difficulty/list/%d", difficulty));
    }

    public static void launch(Activity activity, int difficulty) {
        Intent intent = new Intent(activity, LevelExplainListActivity.class);
        intent.putExtra("difficulty", difficulty);
        activity.startActivity(intent);
    }

    /**
     * Remembered so onUnlockSuccess can choose which event to report. It keeps the object that was
     * selected, not a refreshed copy.
     */
    private ProductInfo selectedProduct;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_explain_list;
    }

    @Override
    protected boolean initData() {
        ShareReport.reportEvent(this, "Sign_Explain", "听讲解页面进入");
        difficulty = getIntent().getIntExtra("difficulty", 0);
        shareList = new ExplainListModel(difficulty, 1);
        signInList = new ExplainListModel(difficulty, 2);
        // The header shows at most 6 locked items, and hasMore decides whether the more link
        // shows.
        signInList.setLimit(6);
        return true;
    }

    @Override
    protected void getViews() {
        gridView = (QueryGridView) findViewById(R.id.gridView);
    }

    @Override
    protected void initViews() {
        HeaderGridView realGridView = (HeaderGridView) gridView.getRefreshableView();
        int hPadding = DisplayUtil.dpToPx(20.0f, this);
        int vPadding = DisplayUtil.dpToPx(25.0f, this);
        realGridView.setPadding(hPadding, 0, hPadding, DisplayUtil.dpToPx(15.0f, this));
        realGridView.setNumColumns(3);
        realGridView.setHorizontalSpacing(hPadding);
        realGridView.setVerticalSpacing(vPadding);
        realGridView.setClipToPadding(false);
        realGridView.setClipChildren(false);
        gridView.setClipChildren(false);
        gridView.setClipToPadding(false);
        gridView.setLoadMoreOnLastItemVisible(true);
        signInAdapter = new ExplainProductAdapter(this, signInList, this, 3, hPadding);
        shareAdapter = new UnlockExplainProductAdapter(this, shareList, 3, hPadding);
        headView = new ExplainHeadView(this);
        headView.setDifficulty(difficulty);
        realGridView.addHeaderView(headView);
        gridView.bind(shareList, shareAdapter);
        // Both lists load here. Only signInList gets an observer, registered in registerListeners.
        shareList.refresh();
        signInList.refresh();
    }

    @Override
    protected void registerListeners() {
        signInList.registerObserver(this);
    }

    @Override
    public void onDataChanged() {
        // Runs only when signInList changes. It rebuilds the header's grid and more link, and also
        // notifies the share grid.
        headView.setLockList(signInAdapter, signInList.hasMore());
        shareAdapter.notifyDataSetChanged();
    }

    @Override
    public void onProductSelected(ProductInfo product) {
        if (product.getBook() == null || product.getBook().getLockInfo() == null) {
            return;
        }

        // Status values other than the two lock types start no unlock, but the product is still
        // recorded as selected.
        if (product.getBook().getLockInfo().getStatus() == LockType.shareLock.getValue()) {
            ExplainUnlocker.shareToUnlock(this, product, this);
        } else if (product.getBook().getLockInfo().getStatus() == LockType.signInLock.getValue()) {
            ExplainUnlocker.unlockBySignIn(this, product, this);
        }

        selectedProduct = product;
    }

    @Override
    public void onUnlockSuccess() {
        signInList.refresh();
        shareList.refresh();
        if (selectedProduct == null || selectedProduct.getBook() == null || selectedProduct.getBook().getLockInfo() == null) {
            return;
        }
        // The event follows the last selected product's status. With no selection, as when an
        // unlock event arrives from the other page first, no event is reported.
        if (selectedProduct.getBook().getLockInfo().getStatus() == LockType.shareLock.getValue()) {
            ShareReport.reportEvent(this, "Sign_Explain", "分享解锁成功");
        } else {
            ShareReport.reportEvent(this, "Sign_Explain", "签到解锁点击");
        }
    }

    @Override
    public void onUnlockFailed(String reason) {
        ToastUtil.show(reason);
    }

    @Override
    public void onEventMainThread(EnumValue event) {
        super.onEventMainThread(event);
        // Unlocks done on LockExplainListActivity arrive here as this bus event and follow the
        // same path as a local success.
        if (event.getType() == LockExplainListActivity.UnlockEvent.unlock) {
            onUnlockSuccess();
        }
    }
}
