/*
 * Shows the show's entry list from TalentShowRankList through EnrollRankAdapter, with a header
 * view for the current owner's own entry. When the owner has no product, it offers an enroll
 * button instead. That button opens EnrollTalentShowActivity with request 1401. An OK result
 * resets the list and may set needShare, which makes the next load trigger the header's share
 * action. Achievement changes arrive through onDelta and are shown at once while the screen is
 * visible, or held until onStart.
 */
package com.alvevel.reading.talentshow.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.BaseList;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.ui.widget.queryview.QueryListView;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.level.model.LevelInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductManager;
import com.alvevel.reading.talentshow.rank.TalentShowRankEntry;
import com.alvevel.reading.talentshow.rank.TalentShowRankList;

/**
 * 报名列表
 */
public class TalentShowEnrollActivity extends BaseActivity implements BaseList.OnDataLoadedListener,
        AchievementManager.DeltaListener {
    private QueryListView rankListView;
    private TextView buttonText;
    private View buttonContainer;
    private EnrollHeadView headView;
    private TextView emptyText;
    // 页面不可见时收到成就变化，回到前台时再展示
    private boolean pendingAchievement;
    /**
     * Set from the need_share result extra. It is consumed at most once in onDataLoaded, and only
     * after the header has received its data.
     */
    private boolean needShare = false;

    private TalentShowRankList rankList;

    public static void open(Activity ctx, int requestCode) {
        Params extra = new Params();
        extra.put("request_code", requestCode);

        // The params carry the request code to the route, so the caller (TalentShowActivity, 1402)
        // gets its result.
        Router.getInstance().open(ctx, "/talentshow/enrolled/list", extra);
    }

    public static void openForResult(Activity ctx, int requestCode) {
        Intent intent = new Intent(ctx, TalentShowEnrollActivity.class);
        ctx.startActivityForResult(intent, requestCode);
    }

    @Override
    protected boolean initData() {
        rankList = new TalentShowRankList();
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_enroll_rank;
    }

    @Override
    protected void getViews() {
        rankListView = (QueryListView) findViewById(R.id.lvRank);
        buttonText = (TextView) findViewById(R.id.tvButton);
        emptyText = (TextView) findViewById(R.id.tvEmpty);

        buttonContainer = findViewById(R.id.vgButton);
    }

    @Override
    protected void initViews() {
        EnrollRankAdapter adapter = new EnrollRankAdapter(this, rankList);
        headView = new EnrollHeadView(this);
        // The header is added to the underlying list view before bind() attaches the adapter.
        rankListView.getRefreshableView().addHeaderView(headView);
        rankListView.bind(rankList, adapter);

        rankList.registerOnDataLoadedListener(this);

        rankList.reset();

        buttonText.setText(R.string.talent_show_me_enroll);
        buttonText.setGravity(Gravity.CENTER);
        buttonContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Rewards that arrived while the screen was stopped are shown once on return, and then the
        // flag is cleared.
        if (pendingAchievement) {
            AchievementManager.getInstance().showPendingRewards(this);
            pendingAchievement = false;
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        WebViewActivity.open(this,
                WebPage.kTalentShowInstruction.getUrl());

    }

    @Override
    protected void registerListeners() {
        buttonText.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(TalentShowEnrollActivity.this, "Spotlight_Palfish", "选我的作品报名");
                // Request code 1401 is matched in onActivityResult to reload the list and read
                // need_share.
                EnrollTalentShowActivity.open(TalentShowEnrollActivity.this, 1401);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_OK. TalentShowActivity re-checks join status for 1402
        // whatever the result code.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void onDataLoaded(boolean succ, boolean isEmptyResult, String strExtra) {
        // Header data is resolved in a chain: the owner entry gives the user and product, the
        // product gives the book, and the book gives the level. The header is filled only when
        // product, book and level are all found.
        TalentShowRankEntry entry = rankList.getOwner();
        UserInfo user = rankList.getUser(entry.getUid());
        ProductInfo product = rankList.getProduct(entry.getProductId());
        if (product != null) {
            BookInfo bookInfo = rankList.getBook(product.getBookId());
            if (bookInfo != null) {
                LevelInfo level = rankList.getLevel(bookInfo.getLevel());
                if (level != null) {
                    headView.setData(entry, user, rankList.getVipInfo(entry.getUid()), bookInfo, product, level);
                    if (needShare) {
                        headView.clickShare();
                        needShare = false;
                    }
                }

            }

            // The owner already has a product here, so the enroll button is hidden even if the
            // book or level was missing and the header was not filled.
            buttonContainer.setVisibility(View.GONE);
        } else {
            buttonContainer.setVisibility(View.VISIBLE);
        }
        // The empty state depends only on the list's item count, not on whether the header was
        // filled.
        if (rankList.itemCount() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            rankListView.showEmpty();
        } else {
            emptyText.setVisibility(View.GONE);
            rankListView.showContent();
        }
    }

    @Override
    public void onEventMainThread(EnumValue notification) {
        super.onEventMainThread(notification);
        // A product share event triggers an experience fetch with this screen as the delta
        // listener, so any change comes back through onDelta.
        if (notification.getType() == ProductManager.ProductEvent.ProductShare) {
            AchievementManager.getInstance().fetchExp(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the enroll request reloads the list, so a new enrollment can show
        // up in the header.
        if (requestCode == 1401 && resultCode == Activity.RESULT_OK) {
            rankList.reset();
            if (data != null) {
                // needShare takes effect when the reload started above calls onDataLoaded.
                needShare = data.getBooleanExtra("need_share", false);
            }
        }
    }

    @Override
    public void onDelta(int delta) {
        if (!isStoped()) {
            AchievementManager.getInstance().showPendingRewards(this);
        } else {
            // While stopped, only a non-zero delta marks rewards as pending. A zero delta clears
            // any earlier pending flag.
            pendingAchievement = delta != 0;
        }
    }
}
