/*
 * Shows a class's total reading rank. A ClassUserTotalRankList for the bussId feeds the list
 * adapter. After each query this activity, as observer, fills a top-three header when at least
 * three entries exist and a header with the viewer's own rank. The id arrives as an intent extra,
 * through startRankList or through the router path built by openRankPage.
 */
package com.alvevel.reading.classroom.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.route.Router;
import cn.cydevex.data.list.QueryList;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.classroom.data.ClassUserTotalRankList;
import com.alvevel.reading.classroom.data.RankItem;

import java.util.List;

public class TotalRankListActivity extends BaseActivity implements QueryList.OnQueryFinishedListener {

    private QueryListView listView;
    private RankListAdapter rankAdapter;
    private ClassUserTotalRankList rankDataSource;
    private TextView emptyView;
    private TopThreeRankHeader topThreeHeader;
    private TotalRankHeader selfHeader;
    private long bussId;

    /**
     * Opens through the router with the id in the path, so bussId 88 gives "/im/group/rank/88".
     */
    public static void openRankPage(Activity activity, long bussId) {
        Router.getInstance().open(activity, String.format("/im/group/rank/%d", bussId));
    }

    public static void startRankList(Activity activity, long bussId) {
        Intent intent = new Intent(activity, TotalRankListActivity.class);
        intent.putExtra("bussid", bussId);
        activity.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        Intent intent = getIntent();
        // A missing intent or a bussId of 0 makes initData return false, as there is then no class
        // to load.
        if (intent == null) {
            return false;
        }

        bussId = getIntent().getLongExtra("bussid", 0);
        return bussId != 0;
    }

    @Override
    protected void getViews() {
        listView = (QueryListView) findViewById(R.id.id_stickynavlayout_innerscrollview);
        emptyView = (TextView) findViewById(R.id.tvEmpty);
    }

    @Override
    protected void initViews() {
        rankDataSource = new ClassUserTotalRankList(bussId);
        rankAdapter = new RankListAdapter(this, rankDataSource);

        // The self header starts hidden and is shown when a query finishes. It is added before the
        // top-three header, so it sits above that header in the list.
        selfHeader = new TotalRankHeader(this);
        selfHeader.getRootView().setVisibility(View.GONE);
        listView.getRefreshableView().addHeaderView(selfHeader.getRootView());

        topThreeHeader = new TopThreeRankHeader(this);
        listView.getRefreshableView().addHeaderView(topThreeHeader);

        listView.bind(rankDataSource, rankAdapter);
        // The observer is added before refresh so the first result reaches onQueryFinished.
        rankDataSource.addDataObserver(this);
        rankDataSource.refresh();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_total_rank_list;
    }

    @Override
    protected void registerListeners() {

    }

    @Override
    protected void onNavBarRightViewClick() {
        WebViewActivity.open(this, WebPage.kClassroomTotalRankRule.getUrl());
    }

    @Override
    public void onQueryFinished(boolean succeeded, boolean refreshed, String message) {
        // With 0 entries the empty text shows. With 1 or 2 entries the list stays but the
        // top-three header is hidden. From 3 entries, the first three items from getTopThree are
        // bound, with their users looked up by id.
        if (rankDataSource.getCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            if (topThreeHeader != null) {
                topThreeHeader.hideHeader();
            }
        } else if (rankDataSource.getCount() < 3) {
            emptyView.setVisibility(View.GONE);
            if (topThreeHeader != null) {
                topThreeHeader.hideHeader();
            }
        } else if (rankDataSource.getCount() >= 3){
            emptyView.setVisibility(View.GONE);
            List<RankItem> topUsers = rankDataSource.getTopThree();
            if (topThreeHeader != null) {
                RankItem rank1 = topUsers.get(0);
                RankItem rank2 = topUsers.get(1);
                RankItem rank3 = topUsers.get(2);
                topThreeHeader.bindRanks(rankDataSource.getUser(rank1.getUserId()), rank1,
                        rankDataSource.getUser(rank2.getUserId()), rank2,
                        rankDataSource.getUser(rank3.getUserId()), rank3);
            }
            rankAdapter.notifyDataSetChanged();
        }

        if (selfHeader != null) {
            selfHeader.getRootView().setVisibility(View.VISIBLE);
            // Without owner data an empty RankItem is bound, so the header still binds when the
            // source has no owner entry.
            RankItem ownerInfo = rankDataSource.getOwnerInfo();
            if (ownerInfo == null) {
                ownerInfo = new RankItem();
            }

            UserInfo userInfo = rankDataSource.getUser(ownerInfo.getUserId());
            // fall back to the logged-in account when the owner is not in the list
            if (userInfo == null) {
                // The account's avatar URL fills both image arguments.
                userInfo = new UserInfo(AppComponents.getAccountManager().getUserId(),
                        AppComponents.getAccountManager().getNickname(),
                        AppComponents.getAccountManager().getAvatarUrl(),
                        AppComponents.getAccountManager().getAvatarUrl(),
                        AppComponents.getAccountManager().getCategory());
            }

            selfHeader.bindData(ownerInfo, userInfo);
        }
    }
}
