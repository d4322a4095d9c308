/*
 * Shows the show's entries in a pull-to-refresh grid with sticky headers, plus a bottom button
 * that leads to enrollment. Loading is paged: initViews requests the first page, and each scroll
 * stop on the last cell requests another while more remain. onSuccess and onError end the refresh
 * indicator and push the list into the adapter. Join status is requested from TalentShowApi at
 * start and again whenever the enroll list returns for request 1402. Its callbacks set the button
 * to either the enroll deadline or a view-enrollment label.
 */
package com.alvevel.reading.talentshow.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.ui.widget.pullrefresh.PullRefreshView;
import cn.cydevex.util.Logger;
import cn.cydevex.util.DateUtil;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.span.SpanUtils;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.talentshow.rank.TalentShowApi;
import com.alvevel.reading.talentshow.rank.TalentShowProductList;
import com.alvevel.ui.widgets.PullToRefreshStickyHeaderGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

public class TalentShowActivity extends BaseActivity implements TalentShowProductList.ProductListCallback, TalentShowApi.JoinStatusCallback {

    private PullToRefreshStickyHeaderGridView gridView;
    /**
     * Created along with the activity, so the adapter and every paging callback share one list for
     * the life of the screen.
     */
    private final TalentShowProductList productList = new TalentShowProductList();
    private TalentShowAdapter adapter;
    private TextView buttonText;
    /**
     * Built in initData. initViews uses its sideMargin for the grid's side padding and for both
     * spacings, so the outer edges and the gaps between cells match.
     */
    private LayoutSizes layoutSizes;

    public static void openTalentShow(Context context) {
        // The entry event is reported only when the screen is entered through openTalentShow().
        ShareReport.reportEvent(TalkApplication.getInstance(), "Spotlight_Palfish", "页面进入");
        context.startActivity(new Intent(context, TalentShowActivity.class));
    }

    @Override
    protected boolean initData() {
        layoutSizes = new LayoutSizes(this);
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_talent_show;
    }

    @Override
    protected void getViews() {
        gridView = (PullToRefreshStickyHeaderGridView) findViewById(R.id.styGridView);
        buttonText = (TextView) findViewById(R.id.tvButton);
    }

    @Override
    public void onError(String error) {
        ToastUtil.show(error);
        // After an error the grid returns to pull-from-end, so the user can pull to retry. The
        // adapter is still updated with whatever has loaded.
        gridView.setMode(PullRefreshView.Mode.PULL_FROM_END);
        gridView.onRefreshComplete();
        adapter.update(productList);
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    protected void initViews() {
        mNavBar.setLeftText(getString(R.string.palfish_spotligh));
        mNavBar.setRightImageResource(R.drawable.icon_question);
        adapter = new TalentShowAdapter(this, productList, layoutSizes);
        gridView.setAdapter(adapter);
        ((StickyGridHeadersGridView) gridView.getRefreshableView()).setPadding(layoutSizes.sideMargin, 0,
                layoutSizes.sideMargin, 0);
        ((StickyGridHeadersGridView) gridView.getRefreshableView()).setHorizontalSpacing(layoutSizes.sideMargin);
        ((StickyGridHeadersGridView) gridView.getRefreshableView()).setVerticalSpacing(layoutSizes.sideMargin);
        gridView.setMode(PullRefreshView.Mode.PULL_FROM_END);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // This runs on scroll state changes rather than in onScroll. It loads only when
                // the last cell is visible, no refresh is running and more pages exist, which
                // gives at most one request per stop at the bottom.
                if (absListView.getLastVisiblePosition() == absListView.getCount() - 1 &&
                        !gridView.isRefreshing() && productList.hasMore()) {
                    gridView.setRefreshing();
                    loadMore();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        // The first page is requested right away. setRefreshing marks the grid as refreshing, so
        // the scroll check above will not start a second overlapping load.
        gridView.setRefreshing();
        loadMore();
        buttonText.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(TalentShowActivity.this, "Spotlight_Palfish",
                        "我也要上高手秀点击");
                // The same code, 1402, is matched in onActivityResult to query the join status
                // again.
                TalentShowEnrollActivity.open(TalentShowActivity.this, 1402);
            }
        });
        buttonText.setText(R.string.talent_show_enroll_desc);
        buttonText.setGravity(Gravity.CENTER);
        TalentShowApi.checkJoinStatus(this);
    }

    @Override
    protected void onNavBarRightViewClick() {
        WebViewActivity.open(this,
                WebPage.kTalentShowInstruction.getUrl());
    }

    private void loadMore() {
        productList.load(this);
    }

    @Override
    public void onSuccess() {
        // On the last page, MANUAL_REFRESH_ONLY turns off the pull-from-end gesture. Otherwise
        // pulling stays available for the next page.
        if (!productList.hasMore()) {
            gridView.setMode(PullRefreshView.Mode.MANUAL_REFRESH_ONLY);
        } else {
            gridView.setMode(PullRefreshView.Mode.PULL_FROM_END);
        }
        gridView.onRefreshComplete();
        adapter.update(productList);

    }

    private void showEnrollDate(long time) {
        // The string resource must contain '(' before ')'. The span covers both brackets and the
        // text between them, so with '(' at index 6 and ')' at 15 it starts at 6 with length 10
        // and is resized to 12sp.
        String detail = String.format(getString(R.string.talent_show_enroll), DateUtil.formatTime(time, "MM-dd"));
        int start = detail.indexOf('(');
        int end = detail.indexOf(')');
        SpannableString bigText = SpanUtils.applySize(start, end - start + 1, detail,
                DisplayUtil.spToPx(12.0F, this));
        buttonText.setText(bigText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // An IllegalArgumentException during restore is logged and swallowed, so the screen still
        // opens without its saved view state.
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (IllegalArgumentException e) {
            Logger.error("restore instace state failure." + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so any return from the enroll list refreshes the button
        // state.
        if (requestCode == 1402) {
            TalentShowApi.checkJoinStatus(this);
        }
    }

    @Override
    public void onAlreadyJoined() {
        buttonText.setText(getString(R.string.talent_show_view_enroll));
    }

    @Override
    public void onNotJoined(long endTime) {
        showEnrollDate(endTime);
    }
}
