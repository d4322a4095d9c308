/*
 * Shows the VIP topics in a grid backed by a VipTopicListRequest, under a header that holds an
 * advert banner and a free-VIP card. The grid stays hidden behind a loading dialog until the first
 * advert request finishes. Each topic-list load then updates the VIP action bar, fetches adverts
 * for the location the response names and rebuilds the header. After a successful load a guide
 * dialog may appear, gated by a server flag, a persisted entry count and a per-instance flag.
 */
package com.alvevel.reading.book.vip.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataLoader;
import cn.cydevex.route.Router;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.list.GridListView;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.advert.AdvertListRequest;
import com.alvevel.reading.book.vip.topic.GuideCardLoader;
import com.alvevel.reading.book.vip.topic.VipTopicListRequest;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.util.guidecard.GuideCard;
import com.alvevel.reading.vip.ui.VipProfileActivity;

public class VipBookTopicListActivity extends BaseActivity implements DataLoader.LoadListener, SelfProfileManager.ProfileChangeListener {
    private VipTopicListRequest topicListRequest;
    private QueryGridView bookGrid;
    private View vipActionView;
    private TextView vipPromptView;
    private VipBookTopicListHeader header;
    private ImageView bottomVipView;
    VipBookTopicListAdapter adapter;
    /**
     * Set only once a guide dialog has been shown, so the dialog appears at most once per activity
     * instance.
     */
    private boolean guideShown;
    private boolean needsRefresh;
    private VipBookSizeConfig levelConfig;

    public static void openTopicList(Activity activity) {
        Router.getInstance().open(activity, "/picturebook/vip/topic/list");
    }

    public static void startTopicList(Context context) {
        context.startActivity(new Intent(context, VipBookTopicListActivity.class));
    }

    @Override
    protected boolean initData() {
        ShareReport.reportEvent(this, "VIP_Album", "页面进入");
        topicListRequest = new VipTopicListRequest();
        levelConfig = new VipBookSizeConfig(this);
        // The entry is counted before any load finishes, so shouldShowGuide later sees the updated
        // count.
        recordEntry();
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_vip_book_topic_list;
    }

    @Override
    protected void getViews() {
        bookGrid = (QueryGridView) findViewById(R.id.qvAlbums);
        vipActionView = findViewById(R.id.vgVipAction);
        vipPromptView = (TextView) findViewById(R.id.tvVipPrompt);
        bottomVipView = (ImageView) findViewById(R.id.imvBottomVip);
        // The grid stays hidden until bindHeader, which also dismisses the dialog shown here.
        bookGrid.setVisibility(View.INVISIBLE);
        LoadingDialog.show(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (needsRefresh) {
            topicListRequest.refresh();
            needsRefresh = false;
        }
    }

    @Override
    protected void initViews() {
        // The list view is passed as parent only so the header gets layout params; addHeaderView
        // below is what attaches it.
        header = (VipBookTopicListHeader) LayoutInflater.from(this).inflate(R.layout.vip_book_topic_list_header, (ViewGroup) bookGrid.getRefreshableView(), false);
        ((GridListView) bookGrid.getRefreshableView()).addHeaderView(header);
        // Leaves levelConfig.topPadding below the header's content, above the first row.
        header.setPadding(0, 0, 0, levelConfig.topPadding);
        // Must run after the header has layout params, because applyLayout sets its negative side
        // margins.
        applyLayout();
        bookGrid.setClipChildren(false);
        bookGrid.setClipToPadding(false);
        ((GridListView) bookGrid.getRefreshableView()).setClipChildren(false);
        ((GridListView) bookGrid.getRefreshableView()).setClipToPadding(false);
        initAdapter();
        bookGrid.setLoadMoreOnLastItemVisible(false);
        bookGrid.refreshFromTop();

    }

    @Override
    protected void registerListeners() {
        topicListRequest.registerOnLoadListener(this);
        SelfProfileManager.getInstance().addListener(this);
    }

    @Override
    public void onProfileChanged() {
        topicListRequest.refresh();
    }

    @Override
    public void onLoadFinish(boolean success, boolean cache, String errorReason) {
        // These run on failed loads too, using whatever values the request currently holds, so the
        // grid is still revealed once the advert request ends.
        updateVipAction();
        loadHeaderImage();
        if (success) {
            showGuideDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SelfProfileManager.getInstance().removeListener(this);
    }

    private void updateVipAction() {
        if (topicListRequest.hasVipTips()) {
            vipActionView.setVisibility(View.VISIBLE);
            vipActionView.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View view) {
                    ClickTracker.reportClick(view);
                    ShareReport.reportEvent(VipBookTopicListActivity.this, "VIP_Album", "专辑页立即升级支付点击");
                    VipProfileActivity.startFromContext(VipBookTopicListActivity.this, 25);
                }
            });
            vipPromptView.setText(topicListRequest.getVipTips());
            AppComponents.getImageLoader().displayResource(
                    R.drawable.vip_bottom_icon_new, bottomVipView);
        } else {
            vipActionView.setVisibility(View.GONE);
        }

        // 64 dp of bottom padding while the VIP action view shows, 0 otherwise; side padding comes
        // from the size config.
        int padding = topicListRequest.hasVipTips() ? DisplayUtil.dpToPx(64.0f, this) : 0;
        ((GridListView) bookGrid.getRefreshableView()).setPadding(levelConfig.edgeMargin, 0, levelConfig.edgeMargin, padding);
    }

    private void loadHeaderImage() {
        // A new advert request is made for each topic-list load, keyed by the location from the
        // latest response, which is 0 before any success.
        final AdvertListRequest request = new AdvertListRequest(topicListRequest.getLocation());
        request.refresh();
        request.registerOnLoadListener(new DataLoader.LoadListener() {
            @Override
            public void onLoadFinish(boolean success, boolean cache, String errorReason) {
                // An empty advert list is treated like a failure and hides the banner.
                if (success && request.itemCount() > 0) {
                    bindHeader(request);
                } else {
                    bindHeader(null);
                }
            }
        });
    }

    private void bindHeader(AdvertListRequest request) {
        if (null != request) {
            header.setImage(request);
        } else {
            header.hideBanner();
        }

        GuideCard card = topicListRequest.getFreeVipGuide();
        // The free-VIP card needs both a description and a route; otherwise the VIP views in the
        // header are hidden.
        if (!TextUtils.isEmpty(card.getDesc()) && !TextUtils.isEmpty(card.getRoute())) {
            header.showVipCard(card.getDesc(), topicListRequest.getFriendsRemind(),
                    card.getRoute(), card.getButtonText());
        } else {
            header.hideVipViews();
        }

        // Ends the initial loading state; later calls leave the grid visible and dismiss the
        // dialog again.
        topicListRequest.notifyListUpdate();
        bookGrid.setVisibility(View.VISIBLE);
        LoadingDialog.dismiss(this);
    }

    private void initAdapter() {
        adapter = new VipBookTopicListAdapter(this, topicListRequest, levelConfig);
        bookGrid.bind(topicListRequest, adapter);
    }

    private void showGuideDialog() {
        // All three conditions must hold: the server flag, an entry count of exactly 2, and no
        // guide shown yet on this instance.
        if (topicListRequest.isShowGuide() && shouldShowGuide() && !guideShown) {
            GuideCardLoader.fetchGuideCard(new GuideCardLoader.GuideCardCallback() {
                @Override
                public void onGuideCardLoaded(GuideCard card) {
                    // A null card means the fetch failed. The isDestroy check drops results that
                    // arrive after the activity is gone.
                    if (null != card && !isDestroy()) {
                        ShareReport.reportEvent(VipBookTopicListActivity.this, "VIP_Album", "付费升级弹框出现");
                        guideShown = true;
                        VipSubmarineGuideDlg.showGuide(VipBookTopicListActivity.this, card);
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != header) {
            header.refreshBannerMode();
        }
        // The new config goes to the adapter first, then applyLayout reads it for the header
        // margins and grid metrics.
        levelConfig = new VipBookSizeConfig(this);
        if (null != adapter) {
            adapter.updateSizeConfig(levelConfig);
        }
        applyLayout();
    }

    /**
     * The header's negative side margins cancel the grid's side padding; the grid's bottom padding
     * is kept unchanged.
     */
    private void applyLayout() {
        if (null != header) {
            ((ViewGroup.MarginLayoutParams) header.getLayoutParams()).leftMargin = levelConfig.edgeMargin * -1;
            ((ViewGroup.MarginLayoutParams) header.getLayoutParams()).rightMargin = levelConfig.edgeMargin * -1;
        }

        if (null != bookGrid) {
            ((GridListView) bookGrid.getRefreshableView()).setNumColumns(levelConfig.columnCount);
            ((GridListView) bookGrid.getRefreshableView()).setPadding(levelConfig.edgeMargin, 0, levelConfig.edgeMargin, ((GridListView) bookGrid.getRefreshableView()).getPaddingBottom());
            ((GridListView) bookGrid.getRefreshableView()).setHorizontalSpacing(levelConfig.horizontalGap);
        }
    }

    private boolean shouldShowGuide() {
        int enterCount = AppComponents.getPrefs().getInt("enter_vipbook_topics_list", 0);
        // recordEntry stores 1 on the first entry, 2 on the second and 3 from then on, so the
        // guide is eligible only on the second entry ever recorded in the preferences.
        return enterCount == 2;
    }

    /**
     * The count is kept in preferences across launches and capped at 3, so it stops changing after
     * the third entry.
     */
    private void recordEntry() {
        int entryCount = AppComponents.getPrefs().getInt("enter_vipbook_topics_list", 0);
        ++entryCount;
        if (entryCount > 3) {
            entryCount = 3;
        }
        AppComponents.getPrefs().edit().putInt("enter_vipbook_topics_list", entryCount).apply();
    }
}
