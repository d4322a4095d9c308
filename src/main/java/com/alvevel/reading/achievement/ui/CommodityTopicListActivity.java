/*
 * Shows a user's commodity collection grouped by topic, with one pager tab per topic. initData
 * starts loading a TopicListRequest for the owner id taken from the intent. When a load succeeds,
 * onLoadFinished updates the title counts and experience and calls setupViewPager, which builds
 * the tabs and one CommodityFragment per topic only once and afterwards just rewrites the tab
 * titles. The fragments share this activity's CommodityBitmapCache through getData. Lifecycle
 * callbacks and achievement events drive the rest: they refresh or reset fragment adapters, reload
 * header and free box state, reload the list or fragments, and update experience.
 */
package com.alvevel.reading.achievement.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;

import butterknife.BindView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.data.list.BaseList;
import cn.cydevex.data.Params;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.image.ImageMessage;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.notify.NotifyCache;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.achievement.data.BoxStatus;
import com.alvevel.reading.achievement.data.CommodityBitmapCache;
import com.alvevel.reading.achievement.data.LearnStatistics;
import com.alvevel.reading.achievement.data.PictureBookLearn;
import com.alvevel.reading.achievement.data.Topic;
import com.alvevel.reading.achievement.data.TopicListRequest;
import com.alvevel.reading.app.MainActivity;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.data.PictureBookApi;
import com.alvevel.reading.book.ui.PictureBookTaskAlert;
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity;
import com.alvevel.reading.vip.model.VipStatus;
import com.alvevel.ui.span.RoundBackgroundSpan;

import org.json.JSONObject;

/**
 * Acts as data observer of the topic list, listener for experience deltas from AchievementManager,
 * and bitmap cache provider for its CommodityFragments.
 */
public class CommodityTopicListActivity extends BaseActivity implements BaseList.DataObserver,
        AchievementManager.DeltaListener, CommodityFragment.DataProvider {

    /**
     * User whose collection is shown; experience, the free box and its animation are handled only
     * when this equals the signed-in user's id.
     */
    private long ownerId;
    /**
     * Topic whose tab is selected after the first successful load; 0 when opened through start.
     */
    private long topicId;

    @BindView(R.id.id_stickynavlayout_indicator)
    SimpleViewPagerIndicator indicator;
    @BindView(R.id.id_stickynavlayout_viewpager)
    ViewPagerFixed viewPagerFixed;
    @BindView(R.id.view_commodity_head)
    CommodityHeadView commodityHeadView;

    @BindView(R.id.navBar)
    CommodityTitleView viewTitle;

    @BindView(R.id.imvFreeBox)
    BoxView imvFreeBox;

    private TopicListRequest topicList;
    private CommodityBitmapCache bitmapCache;
    private FragmentPagerAdapter pagerAdapter;
    private CharSequence[] tabTitles;
    /**
     * Set in onResume when an "achievebox" notification is new; cleared only when
     * showFreeBoxOpenAnim actually runs the box's auto-open, so a blocked attempt can be retried
     * by a later call.
     */
    private boolean freeBoxPending;
    /**
     * Starts true and becomes false only at the end of onResume, so the box animation cannot run
     * before the first resume or after onPause.
     */
    private boolean paused = true;
    /**
     * Created once in setupViewPager, one per topic in list order; null until the first successful
     * load, which is why every fragment loop checks for null.
     */
    private Fragment[] fragments;
    private int bottomPadding;

    private boolean backShow;

    public static void start(Context context, long userId) {
        startWithTopic(context, userId, 0);
    }

    /**
     * Reports the page entry event, then puts the user id under the navigator's user id key and
     * the topic id under "extra_topic_id", where initData reads them back.
     */
    public static void startWithTopic(Context context, long userId, long topicId) {
        ShareReport.reportEvent(context, "My_Collection", "页面进入");
        Intent intent = new Intent(context, CommodityTopicListActivity.class);
        intent.putExtra(MainActivity.TabNavigator.getKeyUserId(), userId);
        intent.putExtra("extra_topic_id", topicId);
        context.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        // The load starts here, and onResume loads again while firstLoad is still true, so the
        // list is requested on each resume until one load succeeds and setupViewPager clears the
        // flag.
        firstLoad = true;
        Intent intent = getIntent();
        ownerId = intent.getLongExtra(MainActivity.TabNavigator.getKeyUserId(), 0);
        topicId = intent.getLongExtra("extra_topic_id", 0);

        // Padding and back-button flag default to 0 and false when the extras are absent.
        bottomPadding = intent.getIntExtra(MainActivity.TabNavigator.getKeyBottomPadding(), 0);
        backShow = intent.getBooleanExtra(MainActivity.TabNavigator.getKeyBackShow(), false);
        topicList = new TopicListRequest(ownerId);
        topicList.load();
        bitmapCache = new CommodityBitmapCache();
        return true;
    }

    @Override
    protected void getViews() {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_commodity_topic_list;
    }

    @Override
    protected void initViews() {
        mRootView.setPadding(0, 0, 0, bottomPadding);
        viewTitle.setBackShow(backShow);
        // Before any load finishes, the title gets the new request's counts with false as first
        // argument; onLoadFinished later calls it with true.
        viewTitle.setTitleCount(false, topicList.getSellCn(), topicList.getTotalCn());
        commodityHeadView.setButtonVisibility(ownerId);
        setupIndicator();
    }

    @Override
    protected void registerListeners() {
        commodityHeadView.setShowOffListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                shareLearnRecord();
            }
        });
        topicList.addDataObserver(this);
        // Taps on a tab index at or past the adapter's page count are ignored.
        indicator.setOnItemClick(itemIndex -> {
            if (pagerAdapter.getCount() > itemIndex) {
                viewPagerFixed.setCurrentItem(itemIndex, true);
            }
        });

        viewPagerFixed.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the indicator line in step with the swipe offset, not only with the
                // settled page.
                indicator.setScrollPosition(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Only positions 0 and 1 report a tab switch event; other pages report nothing.
                if (position == 0) {
                    ShareReport.reportEvent(CommodityTopicListActivity.this, "My_Collection", "切到职业成就TAB");
                } else if (position == 1) {
                    ShareReport.reportEvent(CommodityTopicListActivity.this, "My_Collection", "切到海洋成就TAB");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The experience button gets a listener only when the back button is shown.
        if (backShow) {
            viewTitle.setExpClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    WebViewActivity.RightTopCornerClickData data = new WebViewActivity.RightTopCornerClickData(
                            R.drawable.icon_nav_question, WebPage.kExperienceRule.getUrl());
                    WebViewActivity.open(CommodityTopicListActivity.this, WebPage.kMyShell.getUrl(), data);
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With backShow false the same refresh can also arrive through the SCREEN_CONFIG_CHANGE
        // event in onEventMainThread.
        if (!backShow) {
            refreshAfterConfigChange();
        }
    }

    /**
     * Refreshes each commodity fragment for the new configuration and reshows an open purchase
     * dialog; public so other callers can trigger it too.
     */
    public void refreshAfterConfigChange() {
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof CommodityFragment) {
                    ((CommodityFragment) fragment).refresh();
                }
            }
        }
        // When this activity has a parent activity, the dialog is looked up and reshown in the
        // parent's window instead.
        Activity activity = this;
        if (getParent() != null) {
            activity = getParent();
        }
        BuyCommodityAlert dlg = (BuyCommodityAlert) activity.findViewById(R.id.vgExchangeDlg);
        if (dlg != null) {
            dlg.reshow(activity);
        }
    }

    private void setupIndicator() {
        indicator.setIndicatorColor(Color.WHITE);
        indicator.setNormalColor(ContextCompat.getColor(this, R.color.text_trans_white));
        indicator.setEnableTabDivider(false);
        indicator.setIndicatorLineRaido(0.25f);
        indicator.setmIndicatorLineHeight(DisplayUtil.dpToPx(2, this));

        indicator.setEnableDivider(true);
        indicator.setEnableMiddleDivider(true);
        indicator.setMiddleDividerWidth(DisplayUtil.dpToPx(1, this));
        indicator.setMiddleDividerHeight(DisplayUtil.dpToPx(20, this));
        indicator.setDividerLineColor(ContextCompat.getColor(this, R.color.white_40));
    }

    // Tabs and fragments are created once; later loads only refresh the tab titles.
    private boolean firstLoad = true;

    /**
     * Runs after every successful load. The arrays are sized to the topic count at the first load
     * and never resized, so later loads can only relabel the existing tabs.
     */
    private void setupViewPager() {
        if (!firstLoad) {
            updateTabTitles();
            return;
        }
        firstLoad = false;
        tabTitles = new CharSequence[topicList.getCount()];

        fragments = new Fragment[topicList.getCount()];
        int tabId = 0;
        // Title and fragment share each topic's index; the last topic whose id matches topicId
        // decides the start tab, and with no match tab 0 stays selected.
        for (int i = 0; i < topicList.getCount(); ++i) {
            Topic topic = (Topic) topicList.getItem(i);
            tabTitles[i] = buildTabTitle(topic.getName(),
                    ((Topic) topicList.getItem(i)).getCommodityCn(),
                    ((Topic) topicList.getItem(i)).getSellCn());
            fragments[i] = CommodityFragment.newInstance(topic.getTopicId(), ownerId);
            if (topic.getTopicId() == topicId) {
                tabId = i;
            }
        }

        // The adapter reads the fragments array directly, so the page count stays the topic count
        // from the first load.
        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        };

        indicator.setTitles(tabTitles, 18);
        indicator.setEnableTabDivider(true);
        viewPagerFixed.setAdapter(pagerAdapter);
        // Selects the start tab only after the adapter is set, since the pager has no pages before
        // that.
        viewPagerFixed.setCurrentItem(tabId, true);
    }

    /**
     * Rewrites titles in place from the reloaded list; topics at indexes past the first load's
     * arrays are skipped, and existing tabs keep their fragments.
     */
    private void updateTabTitles() {
        for (int i = 0; i < topicList.getCount(); ++i) {
            Topic topic = (Topic) topicList.getItem(i);
            if (tabTitles != null && tabTitles.length > i) {
                tabTitles[i] = buildTabTitle(topic.getName(),
                        ((Topic) topicList.getItem(i)).getCommodityCn(),
                        ((Topic) topicList.getItem(i)).getSellCn());
            }
        }
        indicator.setTitles(tabTitles, 18);
    }

    /**
     * Builds "name（unlocked/total）" with the name bold and a rounded background behind the count
     * part. For name "A", unlockCount 3 and commodityCount 10 the text is "A（3/10）": bold covers
     * index 0 to 1 and the background 1 to 7. Callers pass the topic's sell count as unlockCount.
     */
    private CharSequence buildTabTitle(String title, int commodityCount, int unlockCount) {
        String fullTitle = title + "（" + unlockCount + "/" + commodityCount + "）";
        SpannableString spannableString = new SpannableString(fullTitle);
        spannableString.setSpan(new RoundBackgroundSpan(DisplayUtil.dpToPx(12, this)), title.length(), fullTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restores the adapters that onStop reset, then shows rewards that onDelta deferred while
        // the activity was stopped.
        resumeFragments();
        if (pendingShow) {
            AchievementManager.getInstance().showPendingRewards(this);
            pendingShow = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the box shake and, through pauseFragments, drops the box image and resets every
        // fragment adapter while the activity is not visible.
        imvFreeBox.stopShake();
        pauseFragments();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only until the first successful load; later reloads come from the ExchangeSucc event.
        if (firstLoad) {
            topicList.load();
        }
        loadHeadData();
        // Free box state and experience are shown only on the signed-in user's own page.
        if (ownerId == AppComponents.getAccountManager().getCurrentUserId()) {
            loadFreeBoxState();
            // The notification is checked before markRead below clears it; markRead itself runs
            // for any owner.
            if (NotifyCache.getInstance().hasNewNotify("achievebox")) {
                freeBoxPending = true;
            }
            viewTitle.setExp(AchievementManager.getInstance().getExpInfo().getExp());
        }
        NotifyCache.getInstance().markRead("achievebox");
        paused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the cache that the fragments obtained through getData.
        bitmapCache.release();
    }

    /**
     * Loads the owner's learning statistics into the header and wires the header's task button to
     * the daily picture book task; a failure is shown as a toast.
     */
    private void loadHeadData() {
        PictureBookLearn.loadLearnStatistics(ownerId, new PictureBookLearn.LearnStatisticsCallback() {
            @Override
            public void onSuccess(LearnStatistics learnStatistics, VipStatus vipStatus, UserInfo userInfo) {
                commodityHeadView.bindData(learnStatistics, userInfo, vipStatus, new View.OnClickListener() {
                    @Override
                    @AutoClick
                    public void onClick(View view) {
                        ClickTracker.reportClick(view);
                        showPictureBookTask();
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                ToastUtil.show(error);
            }
        });
    }

    private void pauseFragments() {
        imvFreeBox.setImageBitmap(null);
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                ((CommodityFragment) fragment).resetAdapter();
            }
        }
    }

    private void resumeFragments() {
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                ((CommodityFragment) fragment).refreshAdapter();
            }
        }
    }

    /**
     * Forces each fragment to reload its data; called after a new piece is obtained.
     */
    private void refreshFragments() {
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                ((CommodityFragment) fragment).forceReload();
            }
        }
    }

    @Override
    public void onEventMainThread(EnumValue event) {
        super.onEventMainThread(event);
        // An exchange changes the sold counts, so the list reloads; that load's success path
        // updates the title and relabels the tabs.
        if (event.getType() == AchievementManager.ExpEventType.ExchangeSucc) {
            topicList.load();
        } else if (event.getType() == AchievementManager.ExpEventType.ExpChanged) {
            //自己才有经验值展示
            if (ownerId == AppComponents.getAccountManager().getCurrentUserId()) {
                viewTitle.setExp(AchievementManager.getInstance().getExpInfo().getExp());
            }
        } else if (event.getType() == AchievementManager.ExpEventType.PieceGot) {
            // A new piece changes commodity images, so the shared bitmap cache is asked to clear
            // before the fragments reload, then experience is fetched again.
            bitmapCache.requestClear();
            refreshFragments();
            AchievementManager.getInstance().fetchExp(this);
        } else if (event.getType() == AchievementManager.ExpEventType.ShareCommodity) {
            AchievementManager.getInstance().fetchExp(this);
        } else if (event.getType() == MainActivity.TabEvent.SCREEN_CONFIG_CHANGE) {
            refreshAfterConfigChange();
        }
    }

    /**
     * Asks whether today's box is already open. A result shows the box with that state and tries
     * the open animation; a failure hides the box.
     */
    private void loadFreeBoxState() {
        if (ownerId != AppComponents.getAccountManager().getCurrentUserId()) {
            return;
        }
        BoxStatus.checkBoxOpen(new BoxStatus.BoxStatusCallback() {
            @Override
            public void onResult(boolean isOpen) {
                if (imvFreeBox != null) {
                    imvFreeBox.setIsTodayOpend(isOpen);
                    imvFreeBox.setVisibility(View.VISIBLE);
                }
                showFreeBoxOpenAnim();
            }

            @Override
            public void onFailure() {
                imvFreeBox.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onLoadFinished(boolean success, boolean noMore, String errorTip) {
        // A failed load changes nothing here and its error tip is not shown.
        if (!success) return;
        // Tries the box animation 800 ms later, after the tabs below are built;
        // showFreeBoxOpenAnim needs at least one loaded topic.
        imvFreeBox.postDelayed(new Runnable() {
            @Override
            public void run() {
                showFreeBoxOpenAnim();
            }
        }, 800);
        viewTitle.setTitleCount(true, topicList.getSellCn(), topicList.getTotalCn());
        //自己才有经验值展示
        if (ownerId == AppComponents.getAccountManager().getCurrentUserId()) {
            AchievementManager.getInstance().setExpInfo(topicList.getExpInfo());
        } else {
            viewTitle.setExp(topicList.getExpInfo().getExp());
        }
        setupViewPager();
    }

    /**
     * Plays the box's auto-open only on the own page, with a pending notification, at least one
     * loaded topic and the activity resumed. A paused call returns before clearing freeBoxPending,
     * so a later load or box state result can still play it.
     */
    private void showFreeBoxOpenAnim() {
        if (ownerId != AppComponents.getAccountManager().getCurrentUserId()) {
            return;
        }
        if (imvFreeBox != null) {
            if (freeBoxPending && topicList.getCount() > 0) {
                if (paused) {
                    return;
                }
                freeBoxPending = false;
                imvFreeBox.autoOpen();
            }
        }
    }

    /**
     * Requests the owner's learning record picture and opens the image share sheet for it. The
     * loading dialog is dismissed on every result; a missing "ent" object or empty "picture"
     * string ends silently, and a failed request shows its error message.
     */
    private void shareLearnRecord() {
        ShareReport.reportEvent(this, "My_Collection", "点击炫耀一下_学习记录");
        Params params = new Params();
        params.put("owner", ownerId);
        LoadingDialog.show(this);

        String shareTitle = getString(R.string.share);
        CommodityTopicListActivity activity = this;
        ApiHelper.sendRequest("/ugc/picturebook/user/learn/picture/get", params.toJson(), new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                LoadingDialog.dismiss(activity);

                if (httpTask.result.success) {
                    JSONObject ent = httpTask.result.json.optJSONObject("ent");
                    if (ent == null) {
                        return;
                    }

                    String imageJson = ent.optString("picture");
                    if (TextUtils.isEmpty(imageJson)) {
                        return;
                    }

                    // The "picture" field holds JSON text that ImageMessage parses.
                    ImageMessage imageMessage = new ImageMessage().parseJson(imageJson);
                    ShareBuilder.shareImage(activity, shareTitle, imageMessage, new ShareHelper.ShareListener() {
                        @Override
                        public void onShareClick(ShareConfig.SharePlatform sharePlatform) {

                        }

                        @Override
                        public void onShareReturn(boolean result, ShareConfig.SharePlatform sharePlatform) {
                            if (result) {
                                // Only a share that returns success is reported.
                                ShareReport.reportEvent(activity, "My_Collection", "分享成功_学习记录");
                            }
                        }
                    });
                } else {
                    ToastUtil.show(httpTask.result.getErrorMessage());
                }
            }
        });
    }

    /**
     * Shows the daily picture book task alert; an empty share title or missing book ends without
     * showing anything. When the alert reports success, the book opens in vertical reading with
     * its id and screen value.
     */
    private void showPictureBookTask() {
        LoadingDialog.show(this);
        PictureBookApi.fetchDailyTask(1, new PictureBookApi.DailyTaskCallback() {
            @Override
            public void onDailyTaskLoaded(BookInfo bookInfo, String shareTitle) {
                LoadingDialog.dismiss(CommodityTopicListActivity.this);
                if (TextUtils.isEmpty(shareTitle) || bookInfo == null) {
                    return;
                }

                PictureBookTaskAlert.show(CommodityTopicListActivity.this, bookInfo.getTinyCoverUrl(), shareTitle,
                        new PictureBookTaskAlert.ShareCheckListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    ReadingPagesBaseActivity.openVerticalReading(CommodityTopicListActivity.this, bookInfo.getBookId(), bookInfo.getScreen());
                                }
                            }
                        });
            }

            @Override
            public void onDailyTaskFailed(String errorTip) {
                LoadingDialog.dismiss(CommodityTopicListActivity.this);
                ToastUtil.showError(errorTip);
            }
        });
    }

    private boolean pendingShow;

    // While stopped, remember the change and show the rewards in onStart.
    @Override
    public void onDelta(int delta) {
        if (!isStoped()) {
            AchievementManager.getInstance().showPendingRewards(this);
        } else {
            // Each delta while stopped overwrites the flag, so a later zero delta cancels an
            // earlier pending show; only the last delta before onStart counts.
            pendingShow = delta != 0;
        }
    }

    /**
     * Supplies the shared bitmap cache to CommodityFragment instances through the DataProvider
     * interface.
     */
    @Override
    public CommodityBitmapCache getData() {
        return bitmapCache;
    }
}
