/*
 * Shows the books of one VIP topic in a grid backed by a VipTopicBookListRequest, with a title,
 * listen and record counts, a filter chooser and, when an official picture was passed in, a
 * tappable header image. The topic id and picture data arrive as intent extras. initData builds
 * the request, initViews binds it to the grid and starts the first load, and each successful load
 * fills the texts, the VIP action bar and the header picture. Filter choices, profile changes,
 * listen or publish events and a successful return from the membership center all reload the
 * request.
 */
package com.alvevel.reading.book.vip.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.DataLoader;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.ui.widget.list.GridListView;
import cn.cydevex.ui.widget.queryview.QueryGridView;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.book.vip.topic.VipTopicBookListRequest;
import com.alvevel.reading.level.BookGridMetrics;
import com.alvevel.reading.level.BookSelectAlertView;
import com.alvevel.reading.product.picturebook.ProductManager;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.vip.ui.VipProfileActivity;

public class VipBookTopicDetailActivity extends BaseActivity implements DataLoader.LoadListener, BookSelectAlertView.OnBookSelectListener, SelfProfileManager.ProfileChangeListener {

    private VipTopicBookListRequest topicRequest;

    private TextView titleView, learnInfoView, bookSelectView;
    private QueryGridView bookGrid;
    private View vipActionView;
    private TextView vipPromptView;
    private ImageView bottomVipView;
    private String selectedBook;
    private String officialRoute, officialPic;
    private ImageView topicImageView;
    private BookGridMetrics levelConfig;
    private VipBookListAdapter adapter;
    private ViewGroup headerContainer;

    /**
     * Opens the screen through the router, with the topic id in the path and the picture and route
     * as params. startTopicDetail below instead starts it directly with the extras that initData
     * reads.
     */
    public static void openTopicByRoute(Activity activity, long topicId, String officialPic, String officialRoute) {
        Params params = new Params();
        params.put("pic", officialPic);
        params.put("route", officialRoute);
        Router.getInstance().open(activity, String.format("/picturebook/vip/list/%d", topicId), params);
    }

    public static void startTopicDetail(Activity activity, long topicId, String officialPic, String officialRoute) {
        Intent intent = new Intent(activity, VipBookTopicDetailActivity.class);
        intent.putExtra("topic_id", topicId);
        intent.putExtra("official_pic", officialPic);
        intent.putExtra("official_route", officialRoute);
        activity.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        ShareReport.reportEvent(this, "VIP_Pic", "页面进入");
        // A missing extra gives topic id 0, which is still sent as "topicid" in the query.
        long topicId = getIntent().getLongExtra("topic_id", 0);
        officialPic = getIntent().getStringExtra("official_pic");
        officialRoute = getIntent().getStringExtra("official_route");
        topicRequest = new VipTopicBookListRequest(topicId);
        // Every load of this request, cached or not, reports back through onLoadFinish.
        topicRequest.registerOnLoadListener(this);
        levelConfig = new BookGridMetrics(this);
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.act_vip_book_topic_detail;
    }

    @Override
    protected void getViews() {
        titleView = (TextView) findViewById(R.id.tvTopicTitle);
        learnInfoView = (TextView) findViewById(R.id.tvLearnInfo);
        bookSelectView = (TextView) findViewById(R.id.tvBookSelect);
        bookGrid = (QueryGridView) findViewById(R.id.qvBooks);
        vipActionView = findViewById(R.id.vgVipAction);
        vipPromptView = (TextView) findViewById(R.id.tvVipPrompt);
        bottomVipView = (ImageView) findViewById(R.id.imvBottomVip);
    }

    @Override
    protected void initViews() {
        adapter = new VipBookListAdapter(this, topicRequest, levelConfig);
        // The header is built only when a picture url was passed. It must exist before
        // applyGridLayout runs, since that method sets the header's margins.
        if (!TextUtils.isEmpty(officialPic)) {
            addOfficialHeader();
        }

        applyGridLayout();

        bookGrid.bind(topicRequest, adapter);
        bookGrid.setLoadMoreOnLastItemVisible(false);
        // The grid is bound to the request and adapter first, so the first refresh runs against
        // them.
        bookGrid.refreshFromTop();
        ((GridListView) bookGrid.getRefreshableView()).setClipToPadding(false);
        // Starts on the "all" label, which matches the filter 0 set in the request's constructor.
        selectedBook = getString(R.string.all);
        bookSelectView.setText(selectedBook);
    }

    private void addOfficialHeader() {
        headerContainer = new FrameLayout(this);
        ViewGroup.MarginLayoutParams clp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerContainer.setLayoutParams(clp);

        int padding = DisplayUtil.dpToPx(12.0f, TalkApplication.getInstance());
        headerContainer.setPadding(padding, padding, padding, 0);

        topicImageView = new ImageView(this);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(DisplayUtil.getScreenWidth(this), ViewGroup.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        // Default height ratio until the real image has loaded
        flp.height = (int) ((DisplayUtil.getScreenWidth(this) - padding * 2) * 0.4045584f);
        // With a 1080 px wide screen and 36 px of padding, the placeholder height is (1080 − 72) ×
        // 0.4045584 = 407 px after truncation.
        topicImageView.setLayoutParams(flp);
        topicImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        headerContainer.addView(topicImageView);
        ((GridListView) bookGrid.getRefreshableView()).addHeaderView(headerContainer);
    }

    /**
     * Called after every successful load, so the picture is fetched again on each refresh; an
     * empty url does nothing.
     */
    private void loadOfficialPic() {
        if (TextUtils.isEmpty(officialPic)) {
            return;
        }
        AppComponents.getImageLoader().loadBitmapAsync(officialPic, new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean loadSuccess, Bitmap bitmap, String url) {
                if (loadSuccess && null != bitmap) {
                    int padding = DisplayUtil.dpToPx(12.0f, TalkApplication.getInstance());
                    // The height follows the bitmap's aspect ratio over the padded width. An
                    // 800×400 bitmap gives a scale of 0.5, and on a 1080 px screen with 36 px
                    // padding the height becomes 1008 × 0.5 = 504 px.
                    float scale = 1.0f * bitmap.getHeight() / bitmap.getWidth();
                    topicImageView.getLayoutParams().height = (int) (scale * (DisplayUtil.getScreenWidth(VipBookTopicDetailActivity.this) - padding * 2));
                    topicImageView.setImageBitmap(bitmap);
                    topicImageView.setVisibility(View.VISIBLE);
                    topicImageView.setOnClickListener(new View.OnClickListener() {
                        @AutoClick
                        @Override
                        public void onClick(View view) {
                            ClickTracker.reportClick(view);
                            // With an empty route, a tap only reports the click.
                            if (!TextUtils.isEmpty(officialRoute)) {
                                Router.getInstance().open(VipBookTopicDetailActivity.this, officialRoute);
                            }
                        }
                    });

                    // Signals a list update once the header image and its height have changed.
                    topicRequest.notifyListUpdate();
                } else {
                    // A failed load hides only the image; the padded container stays in the
                    // header.
                    topicImageView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void registerListeners() {
        bookSelectView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // The selected state stays on until onDismiss clears it when the filter popup
                // closes.
                bookSelectView.setSelected(true);
                BookSelectAlertView.show(
                        VipBookTopicDetailActivity.this, selectedBook, VipBookTopicDetailActivity.this, bookSelectView);
            }
        });
        SelfProfileManager.getInstance().addListener(this);
    }

    @Override
    public void onProfileChanged() {
        if (null != topicRequest) {
            topicRequest.refresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener call in registerListeners.
        SelfProfileManager.getInstance().removeListener(this);
    }

    /**
     * Sets column count, side padding and spacing from the current metrics. The bottom padding is
     * kept as it is, because updateVipAction manages it separately.
     */
    private void applyGridLayout() {
        if (null != bookGrid) {
            ((GridListView) bookGrid.getRefreshableView()).setNumColumns(levelConfig.columnCount);
            ((GridListView) bookGrid.getRefreshableView()).setPadding(levelConfig.verticalPadding, 0, levelConfig.verticalPadding, ((GridListView) bookGrid.getRefreshableView()).getPaddingBottom());
            ((GridListView) bookGrid.getRefreshableView()).setHorizontalSpacing(levelConfig.horizontalSpacing);
        }

        // The header exists only when an official picture was given. Negative side margins equal
        // to the grid's side padding let it span that padding; for example, padding 24 gives
        // margins of −24.
        if (null != topicImageView) {
            ((ViewGroup.MarginLayoutParams) headerContainer.getLayoutParams()).leftMargin = levelConfig.verticalPadding * -1;
            ((ViewGroup.MarginLayoutParams) headerContainer.getLayoutParams()).rightMargin = levelConfig.verticalPadding * -1;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Grid metrics depend on the current screen, so they are rebuilt before reapplying the
        // layout and handing them to the adapter.
        levelConfig = new BookGridMetrics(this);
        applyGridLayout();
        adapter.setMetrics(levelConfig);
    }

    @Override
    public void onLoadFinish(boolean success, boolean cache, String errorReason) {
        if (success) {
            // Missing names come back as "", so the title can read just "-".
            titleView.setText(topicRequest.getTopicInfo().getBigName() + "-" + topicRequest.getTopicInfo().getSeries());
            learnInfoView.setText(getString(R.string.level_read_and_listen_format, topicRequest.getListenCount(), topicRequest.getRecordCount()));
            updateVipAction();
            loadOfficialPic();
        }
    }

    private void updateVipAction() {
        // While a tip is shown, the grid keeps 64 dp of bottom padding, and with clip-to-padding
        // off, rows can still draw into that space. Without a tip the bottom padding drops to 0.
        if (topicRequest.hasVipTips()) {
            vipActionView.setVisibility(View.VISIBLE);
            vipActionView.setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View view) {
                    ClickTracker.reportClick(view);
                    ShareReport.reportEvent(VipBookTopicDetailActivity.this, "VIP_Pic", "立即升级支付点击");
                    // Request code 4002 is the one matched in onActivityResult.
                    VipProfileActivity.openMembershipCenter(VipBookTopicDetailActivity.this, 27, 4002);
                }
            });
            vipPromptView.setText(topicRequest.getVipTips());
            AppComponents.getImageLoader().displayResource(
                    R.drawable.vip_bottom_icon_new, bottomVipView);
            ((GridListView) bookGrid.getRefreshableView()).
                    setPadding(levelConfig.verticalPadding, 0, levelConfig.verticalPadding, DisplayUtil.dpToPx(64.0f, this));
        } else {
            vipActionView.setVisibility(View.GONE);
            ((GridListView) bookGrid.getRefreshableView()).
                    setPadding(levelConfig.verticalPadding, 0, levelConfig.verticalPadding, 0);
        }
    }

    @Override
    public void onEventMainThread(EnumValue event) {
        super.onEventMainThread(event);
        Enum type = event.getType();
        // Finishing a listen or a publish reloads the list, whose response carries the read and
        // published ids and the counts.
        if ((type == ProductManager.ProductEvent.ProductListenFinish
                || type == ProductManager.ProductEvent.ProductPublishFinish) && null != topicRequest) {
            topicRequest.refresh();
        }
    }

    @Override
    public void onFilterSelected(String title) {
        // Titles map to filter 0, 1 and 2 in the order all, unread, unrecorded. A title matching
        // none of them keeps the previous filter but still reloads from the top.
        if (null != title) {
            selectedBook = title;
            bookSelectView.setText(selectedBook);
            if (title.equals(getString(R.string.all))) {
                ShareReport.reportEvent(this, "VIP_Pic", "全部");
                topicRequest.setFilter(0);
            } else if (title.equals(getString(R.string.read_unread))) {
                ShareReport.reportEvent(this, "VIP_Pic", "未听");
                topicRequest.setFilter(1);
            } else if (title.equals(getString(R.string.read_unrecorded))) {
                ShareReport.reportEvent(this, "VIP_Pic", "未录");
                topicRequest.setFilter(2);
            }
            bookGrid.refreshFromTop();
        }
    }

    @Override
    public void onDismiss() {
        bookSelectView.setSelected(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return from the membership center reloads the topic and passes RESULT_OK
        // back to this screen's caller.
        if (requestCode == 4002 && resultCode == RESULT_OK) {
            topicRequest.refresh();
            setResult(RESULT_OK);
        }
    }
}
