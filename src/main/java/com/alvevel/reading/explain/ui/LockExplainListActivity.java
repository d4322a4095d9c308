/*
 * Full list of lock type 2 products for one difficulty, with no limit, opened from the explain
 * header's more link. Tapping a product starts a share or sign-in unlock according to its lock
 * status. On success the list reloads and an UnlockEvent.unlock is posted on the default EventBus,
 * so the explain page refreshes too.
 */
package com.alvevel.reading.explain.ui;

import android.app.Activity;
import android.content.Intent;

import de.greenrobot.event.EventBus;
import cn.cydevex.EnumValue;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.list.HeaderGridView;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.book.data.LockType;
import com.alvevel.reading.book.data.PictureBookApi;
import com.alvevel.reading.explain.model.ExplainListModel;
import com.alvevel.reading.explain.model.ExplainUnlocker;
import com.alvevel.reading.product.picturebook.ProductInfo;

public class LockExplainListActivity extends BaseActivity implements PictureBookApi.UnlockCallback, ExplainProductAdapter.ProductSelectListener {
    private QueryGridView gridView;
    private ExplainListModel lockList;

    /**
     * The route string carries the difficulty; launch is the direct intent form with the same
     * extra.
     */
    public static void requestLockList(Activity activity, int difficulty) {
        Router.getInstance().open(activity, String.format("/picturebook/explain/lock/difficulty/list/%d", difficulty));
    }

    public static void launch(Activity activity, int difficulty) {
        Intent intent = new Intent(activity, LockExplainListActivity.class);
        intent.putExtra("difficulty", difficulty);
        activity.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        int difficulty = getIntent().getIntExtra("difficulty", 0);
        // No limit is set, so further pages load as the grid scrolls.
        lockList = new ExplainListModel(difficulty, 2);
        return true;
    }

    @Override
    protected void registerListeners() {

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
        // 20dp side padding and 15dp top and bottom padding.
        realGridView.setPadding(hPadding, DisplayUtil.dpToPx(15.0f, this), hPadding, DisplayUtil.dpToPx(15.0f, this));
        realGridView.setNumColumns(3);
        realGridView.setHorizontalSpacing(hPadding);
        realGridView.setVerticalSpacing(vPadding);
        realGridView.setClipToPadding(false);
        realGridView.setClipChildren(false);
        gridView.setClipChildren(false);
        gridView.setClipToPadding(false);
        gridView.setLoadMoreOnLastItemVisible(true);
        ExplainProductAdapter adapter = new ExplainProductAdapter(this, lockList, this, 3, hPadding);
        gridView.bind(lockList, adapter);
        // refreshFromTop starts the first load. registerListeners is empty, so only the bound grid
        // reacts to lockList.
        gridView.refreshFromTop();
    }

    @Override
    public void onProductSelected(ProductInfo product) {
        if (product.getBook() == null || product.getBook().getLockInfo() == null) {
            return;
        }
        // Other status values do nothing.
        if (product.getBook().getLockInfo().getStatus() == LockType.shareLock.getValue()) {
            ExplainUnlocker.shareToUnlock(this, product, this);
        } else if (product.getBook().getLockInfo().getStatus() == LockType.signInLock.getValue()) {
            ExplainUnlocker.unlockBySignIn(this, product, this);
        }
    }

    @Override
    public void onUnlockSuccess() {
        lockList.refresh();
        EnumValue unlockEvent = new EnumValue(UnlockEvent.unlock);
        // Posted on the default bus, where LevelExplainListActivity's onEventMainThread treats it
        // as its own unlock success.
        EventBus.getDefault().post(unlockEvent);
    }

    @Override
    public void onUnlockFailed(String reason) {
        // The failure reason is shown as a toast, and nothing reloads.
        ToastUtil.show(reason);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_explain_lock_list;
    }

    /**
     * Single-value event type, carried inside an EnumValue on the bus.
     */
    public enum UnlockEvent{
        unlock,
    }
}
