/*
 * Runs the reading app's home screen. It sizes a background image and five entry icons from the
 * screen width, using fixed design-unit ratios with calcBackgroundHeight as the shared height
 * reference. It shows the user's name, avatar, shell and flower counts and an unread badge, plus
 * three notice bars of which at most one is meant to be visible, and it routes taps to other
 * screens. One-time setup runs in initData and initViews, while onResume refetches the data that
 * can change between visits; onStop drops the images and onStart loads them again. Listeners added
 * in registerListeners are removed in onDestroy, and the resumed flag keeps callbacks from
 * touching the UI while the screen is in the background.
 */
package com.alvevel.reading.app.home.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.route.Router;
import cn.cydevex.ui.HtmlTextUtils;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.ObservableScrollView;
import cn.cydevex.util.ClassNoticeUtil;
import cn.cydevex.util.DateUtil;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.image.DrawableLoader;
import cn.weldalor.message.comment.CommentMessageManager;
import cn.weldalor.chat.ChatEvent;
import cn.weldalor.chat.ChatItem;
import cn.weldalor.chat.model.ChatMessageListener;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.notify.NotifyCache;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.message.MessageActivity;
import cn.obvalia.talk.ui.moments.honor.MomentsActivity;
import cn.obvalia.talk.ui.my.account.InputPhoneNumberActivity;
import cn.obvalia.talk.ui.utils.AppUpdater;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.api.AuditionApi;
import cn.obvalia.talk.ui.web.WebViewActivity;
import cn.obvalia.talk.ui.widget.RedPointNumberView;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.achievement.ui.BoxOpenedAlert;
import com.alvevel.reading.achievement.ui.ExperienceAlertView;
import com.alvevel.reading.app.MainActivity;
import com.alvevel.reading.app.home.guide.AchievementAnimator;
import com.alvevel.reading.app.home.guide.AdvertLoader;
import com.alvevel.reading.app.home.guide.ClipboardInviteHandler;
import com.alvevel.reading.app.home.guide.GuideLoader;
import com.alvevel.reading.app.home.guide.HomeGuideManager;
import com.alvevel.reading.app.home.guide.NoticeManager;
import com.alvevel.reading.app.setting.onlineservice.OnlineServiceApi;
import com.alvevel.reading.book.ui.PictureBookTaskAlert;
import com.alvevel.reading.book.ui.SearchBookAndUserActivity;
import com.alvevel.reading.discovery.ui.DiscoveryActivity;
import com.alvevel.reading.level.BookDifficultyListActivity;
import com.alvevel.reading.level.DifficultyManager;
import com.alvevel.reading.productaudioplay.model.PlaylistPlayer;
import com.alvevel.reading.productaudioplay.ui.AlbumListActivity;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.user.profile.UserProfileDetail;
import com.alvevel.reading.util.common.alert.CommentDlg;
import com.alvevel.reading.util.common.guidecard.GuideCardApi;
import com.alvevel.reading.util.common.message.MessageApi;
import com.alvevel.reading.util.guidecard.GuideCard;
import com.alvevel.reading.vip.model.VipApi;
import com.alvevel.reading.vip.scholarship.ScholarshipEntryLoader;
import com.alvevel.reading.vip.ui.VipFreshPromptDlg;
import com.alvevel.reading.vip.ui.VipProfileActivity;
import com.alvevel.ui.widgets.InteractImageView;
import com.alvevel.ui.widgets.NameWithVipTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements AccountManager.InfoChangeListener,
        ChatMessageListener, AchievementManager.DeltaListener, AchievementManager.CommentSignCallback,
        ExperienceAlertView.OnRuleClickListener, HomeNoticeHead.OnCloseListener,
        SelfProfileManager.ProfileChangeListener, GuideCardApi.GuideCardListener {

    /**
     * Item source for the background animation; it is loaded in initViews and passed to
     * vgAnim.begin inside scrollAnimRunnable.
     */
    private AchievementAnimator randomList;
    /**
     * True from onResume until onPause; onResult, onClose, onMessageUpdate and the red-point event
     * only update the UI while it is set.
     */
    private boolean resumed;
    /**
     * Read once per activity instance by loadFirstEnterFlag. It is true only on the first home
     * entry for the current uid, because that method clears the stored flag straight away, and it
     * then stays true for the life of this instance.
     */
    private boolean firstEnter;
    /**
     * Its checkClipboard runs on every onResume.
     */
    private ClipboardInviteHandler homeFeedLoader;

    @BindView(R.id.tv_username) NameWithVipTextView tvName;
    @BindView(R.id.imv_avatar) ImageView imvAvatar;
    @BindView(R.id.tv_experienc_count) TextView tvCount;
    @BindView(R.id.imv_message) InteractImageView imvMessage;
    @BindView(R.id.imv_search) InteractImageView imvSearch;
    @BindView(R.id.tv_class_notice) TextView tvClassNotice;
    @BindView(R.id.scroll_view) ObservableScrollView mScrollView;
    @BindView(R.id.view_stub) ViewStub mViewStub;
    @BindView(R.id.img_picturebook) InteractImageView imgPictureBook;
    /**
     * Unread badge; refreshUnreadCount moves it after each count change so that it overhangs the
     * message icon's right edge.
     */
    @BindView(R.id.tv_msg_unread_count) RedPointNumberView tvUnReadCount;
    @BindView(R.id.ll_checkin) HomeCheckinView vgCheckin;
    @BindView(R.id.tv_flower) TextView tvFlower;
    @BindView(R.id.img_growup) InteractImageView imgGrowup;
    @BindView(R.id.img_album) InteractImageView imgAlbum;
    @BindView(R.id.img_discovery) HomeDiscoverImageView imgDiscovery;
    @BindView(R.id.img_song) InteractImageView imgSong;
    /**
     * Animated layer over the background; it is started by scrollAnimRunnable, looped or stopped
     * by the two delayed runnables, and stopped in onDestroy.
     */
    @BindView(R.id.vg_anim) AnimViewGroup vgAnim;
    @BindView(R.id.imv_bg) ImageView imvBg;
    /**
     * Guide overlay; it gets a bitmap and a position only when the show-guide event arrives, and
     * its pending state decides whether a screen change re-positions it.
     */
    @BindView(R.id.imv_guide) HomeGuideImageView imvFreshGuide;
    /**
     * Source of the remind notice requested in loadRemindNotice; it is created in initData so that
     * it exists before any notice callback.
     */
    private NoticeManager homeManager;
    @BindView(R.id.ll_notice) HomeNoticeHead vgNoticeHead;
    /**
     * Set once the ad view stub is inflated. A non-null value makes loadAdvertise return at once,
     * which matters because a ViewStub can be inflated only one time.
     */
    private View advertiseView;
    /**
     * Action of the last ad that had a non-empty action; the course-tab event opens it. It is set
     * even for non-VIP users, who get no ad view.
     */
    private String adUrl;
    /**
     * Set when an ad response arrives, even one with no action; nothing in this class sets it back
     * to false. The course-tab event acts on it instead of loading again.
     */
    private boolean adReady;
    @BindView(R.id.imvV) ImageView imvV;

    @BindView(R.id.tvScholar) TextView tvScholar;
    @BindView(R.id.vg_message) HomeMessageHead vgMessageHead;

    /**
     * Runs after the base post-create step on every creation of this activity, including
     * recreation from saved state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TalkApplication.getInstance().onLogout();
    }

    @Override
    protected void getViews() {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_home;
    }

    /**
     * Creates the helpers that later lifecycle callbacks use, so it must run before onResume calls
     * homeFeedLoader.checkClipboard.
     */
    @Override
    protected boolean initData() {
        homeManager = new NoticeManager();
        homeFeedLoader = new ClipboardInviteHandler(this);
        SelfProfileManager.getInstance().refreshProfile();
        // This must run before any check-in result arrives, since onResult reads
        // firstEnter.
        loadFirstEnterFlag();
        // Clears the difficulty state each time the home screen is created.
        DifficultyManager.getInstance().reset();
        return true;
    }

    /**
     * Order matters here: updateBackground sets the imvBg height that scrollAnimRunnable reads,
     * and layoutIcons relies on calcBackgroundHeight. randomList is assigned after updateAnim has
     * posted the runnable, but the runnable only runs later on the main thread, so the field is
     * set by the time it is read.
     */
    @Override
    protected void initViews() {
        updateBackground();
        layoutIcons();
        loadImages();
        refreshUnreadCount();
        setupIconImages();
        adjustTopMargins();
        randomList = AchievementAnimator.getInstance();
        randomList.loadItems();
        showFreeTrialBanner();
        loadAdvertise();
        checkLoginTimes();
        showFreshPrompt();
    }

    /**
     * Reloads the background and icon images that onStop released through clearImages.
     */
    @Override
    protected void onStart() {
        super.onStart();

        AppUpdater.getInstance().register();
        // updateBackground calls updateAnim(true), so the animation is re-posted on every start.
        refreshLayout();
    }

    @Override
    protected void onStop() {
        super.onStop();
        clearImages();
    }

    /**
     * Per-visit refresh: name, counts, scholarship, notice bars, online config, the picture-book
     * guide card and experience are fetched again on each return to this screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        refreshUserInfo();
        refreshExpCount();
        loadScholarship();
        homeFeedLoader.checkClipboard();
        // After one second stopAnimRunnable calls vgAnim.startLoop(false); onPause removes it if
        // the screen leaves sooner.
        vgAnim.postDelayed(stopAnimRunnable, 1000);
        loadMessageHead();
        AppComponents.getOnlineConfig().fetch();
        // This activity is the listener, so a result lands in onSuccess or onFail below.
        GuideCardApi.fetch("picturebook_common_window", this);
        // This activity implements both AchievementManager callback interfaces, whose methods here
        // are onDelta and onResult.
        AchievementManager.getInstance().fetchExp(this, this);
        imgDiscovery.setAnimated(NotifyCache.getInstance().hasNewNotify("discover"));
    }

    /**
     * Clears resumed first so that late callbacks stop touching the UI, cancels a loop start that
     * is still pending, and schedules vgAnim.stopAll one second later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        vgCheckin.pauseAnim();
        vgAnim.removeCallbacks(stopAnimRunnable);
        vgAnim.postDelayed(startAnimRunnable, 1000);
    }

    /**
     * Undoes registerListeners and removes all three runnables this class posts, so none of them
     * runs after the views are gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SelfProfileManager.getInstance().removeListener(this);
        AppComponents.getAccountManager().removeInfoChangeListener(this);
        CommentMessageManager.getInstance().removeListener(this);
        vgAnim.removeCallbacks(stopAnimRunnable);
        vgAnim.removeCallbacks(startAnimRunnable);
        vgAnim.stopAll();
        mScrollView.removeCallbacks(scrollAnimRunnable);
    }

    /**
     * Registers the account, profile and comment-message listeners that onDestroy removes, and
     * attaches click handlers to the header views.
     */
    @Override
    protected void registerListeners() {
        AppComponents.getAccountManager().addInfoChangeListener(this);
        SelfProfileManager.getInstance().addListener(this);
        CommentMessageManager.getInstance().addListener(this);
        // Shell count: the report uses the visitor category for guests and the main-page category
        // otherwise. A guest is then sent to registration, and other users open the shell page
        // with a question-mark button that links to the experience rules.
        tvCount.setOnClickListener(new View.OnClickListener() {

            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (AppComponents.getAccountManager().isGuest()) {
                    ShareReport.reportEvent(HomeActivity.this, "Visitor_Version", "主页点击贝壳");
                } else {
                    ShareReport.reportEvent(HomeActivity.this, "Main_Page", "点击贝壳");
                }
                // For a guest, checkVisitorLogin has already opened registration, so the handler
                // stops here.
                if (checkVisitorLogin()) {
                    return;
                }
                WebViewActivity.RightTopCornerClickData data = new WebViewActivity.RightTopCornerClickData(
                        R.drawable.icon_nav_question, WebPage.kExperienceRule.getUrl());
                WebViewActivity.open(HomeActivity.this, WebPage.kMyShell.getUrl(), data);
            }
        });
        // Flower count: opens the level page with no guest check, unlike the shell and avatar
        // handlers.
        tvFlower.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(HomeActivity.this, "Main_Page", "小红花点击");
                WebViewActivity.open(HomeActivity.this, WebPage.kUserMyLevel.getUrl());
            }
        });
        // Avatar: reports with the guest or user category, stops for guests after starting
        // registration, and otherwise opens the detail page for the current uid.
        imvAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (AppComponents.getAccountManager().isGuest()) {
                    ShareReport.reportEvent(HomeActivity.this, "Visitor_Version",
                            "主页点击头像");
                } else {
                    ShareReport.reportEvent(HomeActivity.this, "Main_Page",
                            "点击头像");
                }
                if (checkVisitorLogin()) {
                    return;
                }
                openUserDetail();
            }
        });
        // Message icon: same guest gate as the avatar, then opens the message list.
        imvMessage.setOnClickListener(new View.OnClickListener() {

            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (AppComponents.getAccountManager().isGuest()) {
                    ShareReport.reportEvent(HomeActivity.this, "Visitor_Version",
                            "主页点击消息");
                } else {
                    ShareReport.reportEvent(HomeActivity.this, "Main_Page",
                            "点击消息");
                }
                if (checkVisitorLogin()) {
                    return;
                }
                openMessage();
            }
        });

        // Search is open to guests as well; there is no checkVisitorLogin call.
        imvSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(HomeActivity.this, "NewMain_Page", "搜索点击");
                SearchBookAndUserActivity.openSearchPage(HomeActivity.this);
            }
        });
        // Tapping the drawable on the name opens the VIP profile; the value 37 is passed through
        // exactly as written.
        tvName.setDrawableClickListener(new android.view.View.OnClickListener() {

            @Override
            @AutoClick
            public void onClick(android.view.View v) {
                ClickTracker.reportClick(v);
                VipProfileActivity.startFromContext(HomeActivity.this, 37);
            }
        });
        // Class notice bar: if notifications are already enabled it opens the notification
        // settings, otherwise it asks the user to enable them. The onEventMainThread fallback for
        // the course tab makes the same choice.
        tvClassNotice.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            @AutoClick
            public void onClick(android.view.View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(HomeActivity.this, "Main_Page", "有课1小时前引导条点击");
                if (ClassNoticeUtil.isNotifyEnabled(HomeActivity.this)) {
                    ClassNoticeUtil.openNotifySettings(HomeActivity.this);
                } else {
                    ClassNoticeUtil.requestNotify(HomeActivity.this);
                }
            }
        });
        // onClose below then tries to show the next remind notice.
        vgNoticeHead.setOnNoticeCloseListener(this);
    }

    private void openUserDetail() {
        ReadUserDetailActivity.openRoute(this, AppComponents.getAccountManager().getUid());
    }

    private void openMessage() {
        MessageActivity.launchFromContext(this);
    }

    /**
     * Returns true only for guests, after opening the registration screen, so that callers can
     * return straight away.
     */
    private boolean checkVisitorLogin() {
        if (AppComponents.getAccountManager().isGuest()) {
            InputPhoneNumberActivity.openRegisterFromContext(this);
            return true;
        }
        return false;
    }

    /**
     * Dispatches bus events by type once the base class has handled them; event types not listed
     * here are left to the base class.
     */
    @Override
    public void onEventMainThread(EnumValue enumValue) {
        super.onEventMainThread(enumValue);
        if (enumValue.getType() == ChatEvent.kTotalUnreadMsgCountUpdate) {
            refreshUnreadCount();
        } else if (enumValue.getType() == AchievementManager.ExpEventType.ExpChanged) {
            refreshExpCount();
        } else if (enumValue.getType() == AchievementAnimator.AchievementEvent.kRandomListUpdate) {
            // Passing false means a running animation only refreshes its children instead of being
            // restarted.
            updateAnim(false);
        } else if (enumValue.getType() == AchievementManager.ExpEventType.FlowerChanged) {
            refreshFlowerCount();
        } else if (enumValue.getType() == HomeGuideManager.GuideEvent.kShowGuide) {
            // The bitmap is set and the view positioned before startGuide, so the guide starts
            // already in place.
            imvFreshGuide.setImageBitmap(AppComponents.getImageLoader().loadResourceBitmapLarge(TalkApplication.getInstance(), R.drawable.home_guide_v2_guide));
            layoutFreshGuide();
            imvFreshGuide.startGuide();
        } else if (enumValue.getType() == MainActivity.TabEvent.SCREEN_CONFIG_CHANGE) {
            onScreenConfigChange();
        } else if (enumValue.getType() == MainActivity.TabEvent.CLICK_COURSE) {
            // Course tab: once an ad response exists it opens the ad action, or falls back to the
            // notification prompt when there was no action. Before that it starts a load with a
            // loading dialog, which either ad callback dismisses.
            if (adReady) {
                if (!TextUtils.isEmpty(adUrl)) {
                    Router.getInstance().open(this, adUrl);
                } else {
                    if (ClassNoticeUtil.isNotifyEnabled(this)) {
                        ClassNoticeUtil.openNotifySettings(this);
                    } else {
                        ClassNoticeUtil.requestNotify(this);
                    }
                }
            } else {
                // A non-null adRequest means a fetch is already in flight, so a second tap neither
                // shows another dialog nor sends another request.
                if (adRequest == null) {
                    LoadingDialog.show(this);
                    loadAdvertise();
                }
            }
        } else if (enumValue.getType() == NotifyCache.NotifyEvent.kRedPointUpdate && resumed) {
            imgDiscovery.setAnimated(NotifyCache.getInstance().hasNewNotify("discover"));
        }
    }

    /**
     * A guest gets the guest label and a 2dp padding with no avatar load. A signed-in user gets
     * zero padding and an avatar load, with the default avatar drawable and the same 2dp value
     * passed to the loader.
     */
    private void refreshUserInfo() {
        if (AppComponents.getAccountManager().isGuest()) {
            tvName.setText(getString(R.string.guest));
        } else {
            tvName.setText(AppComponents.getAccountManager().getUserName());
        }
        // The name length changes with the text, and setIsVIP in refreshVip adds a drawable, so
        // the view is asked to measure again.
        tvName.requestLayout();
        String avatar = AppComponents.getAccountManager().getAvatar();
        int padding = DisplayUtil.dpToPx(2, this);
        if (AppComponents.getAccountManager().isGuest()) {
            imvAvatar.setPadding(padding, padding, padding, padding);
        } else {
            imvAvatar.setPadding(0, 0, 0, 0);
            AppComponents.getImageLoader().loadAvatar(
                    avatar,
                    imvAvatar,
                    R.drawable.default_avatar,
                    -1,
                    padding);
        }

    }

    /**
     * Gives the message, search and five entry icons the same interaction type 2 and gives the
     * five entry icons a small bounce and a click sound; message and search get neither.
     */
    private void setupIconImages() {
        AppComponents.getImageLoader().loadResIcon(R.drawable.icon_msg_large, imvMessage);
        AppComponents.getImageLoader().loadResIcon(R.drawable.icon_home_search, imvSearch);
        imvMessage.setInteractType(2);
        imvSearch.setInteractType(2);
        imgPictureBook.setInteractType(2);
        imgDiscovery.setInteractType(2);
        imgGrowup.setInteractType(2);
        imgAlbum.setInteractType(2);
        imgSong.setInteractType(2);
        imgPictureBook.setSmallBounce();
        imgDiscovery.setSmallBounce();
        imgGrowup.setSmallBounce();
        imgAlbum.setSmallBounce();
        imgSong.setSmallBounce();
        imgPictureBook.enableClickSound();
        imgGrowup.enableClickSound();
        imgAlbum.enableClickSound();
        imgDiscovery.enableClickSound();
        imgSong.enableClickSound();
    }

    /**
     * Sets the unread count, measures the badge under a very large AT_MOST spec to get its natural
     * width, then sets a negative right margin of half that width plus 2dp.
     */
    private void refreshUnreadCount() {
        tvUnReadCount.setData(AppComponents.getChatManager().getUnreadCount());
        int widthSpec = View.MeasureSpec.makeMeasureSpec((1 << 29) - 1,
                View.MeasureSpec.AT_MOST);
        tvUnReadCount.measure(widthSpec, widthSpec);
        int width = tvUnReadCount.getMeasuredWidth();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvUnReadCount
                .getLayoutParams();
        // Example: a 40px-wide badge at density 3 gets -20 - 6 = -26px, so it hangs past the
        // anchor's right edge.
        params.rightMargin = -width / 2 - DisplayUtil.dpToPx(2, this);
        tvUnReadCount.setLayoutParams(params);
    }

    public void refreshVip() {
        tvName.setIsVIP(SelfProfileManager.getInstance().isVip());
    }


    /**
     * A guest with non-zero experience sees the count in red followed by the unclaimed label,
     * because the experience is not yet bound to an account; everyone else sees the plain count in
     * white.
     */
    private void refreshExpCount() {
        AchievementManager manager = AchievementManager.getInstance();
        if (AppComponents.getAccountManager().isGuest() && manager.getExpInfo().getExp() != 0) {
            tvCount.setTextColor(getResources().getColor(R.color.color_red));
            String text = formatCount(manager.getExpInfo().getExp())
                    + getString(R.string.read_unclaimed);
            tvCount.setText(text);
        } else {
            tvCount.setTextColor(getResources().getColor(R.color.white));
            String text = formatCount(manager.getExpInfo().getExp());
            tvCount.setText(text);
        }
    }

    /**
     * Counts below 100000 are shown in full; larger ones use integer division by 1000 with a k
     * suffix, so 99999 shows as "99999" and 123456 as "123k".
     */
    private String formatCount(long exp) {
        if (exp < 100000) {
            return String.valueOf(exp);
        }
        return exp / 1000 + "k";
    }

    private void refreshFlowerCount() {
        AchievementManager manager = AchievementManager.getInstance();
        tvFlower.setText(formatCount(manager.getFlowerInfo().getTotal()));
    }

    /**
     * On screens that are not small, the text under the message and search icons is hidden and
     * both groups get a 20dp top margin instead.
     */
    private void adjustTopMargins() {
        if (!DisplayUtil.isSmallScreen()) {
            findViewById(R.id.tvMsgDesc).setVisibility(View.GONE);
            findViewById(R.id.tvSearchDesc).setVisibility(View.GONE);

            View searchView = findViewById(R.id.vgSearch);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchView.getLayoutParams();
            layoutParams.topMargin = DisplayUtil.dpToPx(20, this);
            searchView.setLayoutParams(layoutParams);

            View msgView = findViewById(R.id.vgMsg);
            layoutParams = (RelativeLayout.LayoutParams) msgView.getLayoutParams();
            layoutParams.topMargin = DisplayUtil.dpToPx(20, this);
            msgView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Applies the check-in state only while resumed. On the first entry for this uid the new-user
     * mark is set before the checked state, so the check-in view knows about the entry when it
     * receives the state.
     */
    @Override
    public void onResult(boolean successful, boolean checked) {
        if (resumed) {
            if (firstEnter) {
                vgCheckin.markNewUserEntry();
            }
            vgCheckin.setChecked(checked);
        }
    }

    /**
     * The delta argument is not used; both counts are read again from AchievementManager, and the
     * pending rewards are shown after that.
     */
    @Override
    public void onDelta(int delta) {
        refreshExpCount();
        refreshFlowerCount();
        AchievementManager.getInstance().showPendingRewards(this, true);
    }

    /**
     * Starts the background animation once the scroll view has a height. Until layout, the height
     * is 0 and the runnable posts itself again every 2 seconds.
     */
    private final Runnable scrollAnimRunnable = new Runnable() {

        @Override
        public void run() {
            if (mScrollView.getHeight() == 0) {
                mScrollView.postDelayed(scrollAnimRunnable, 2000);
                return;
            }
            // The animation area is the scroll view height minus 55dp; for example 1800px at
            // density 3 gives 1800 - 165 = 1635px.
            int scaleLeft = mScrollView.getHeight() - DisplayUtil.dpToPx(55, HomeActivity.this);
            vgAnim.begin(
                    scaleLeft,
                    imvBg.getLayoutParams().height,
                    randomList
            );
            // vgAnim becomes the scroll listener only after begin, so scroll events reach an
            // animation that is already set up.
            mScrollView.setScrollViewListener(vgAnim);
        }
    };

    /**
     * Profile change: refreshes the experience count, shows the V badge only for user type 3 (a
     * null profile hides it), then runs the expiry check and updates the VIP mark on the name.
     */
    @Override
    public void onProfileChanged() {
        refreshExpCount();
        UserProfileDetail detail = SelfProfileManager.getInstance().getProfile();
        if (detail != null && detail.getUserType() == 3) {
            imvV.setVisibility(View.VISIBLE);
            imvV.setImageResource(R.drawable.icon_v);
        } else {
            imvV.setVisibility(View.GONE);
        }
        checkVipExpire();
        refreshVip();
    }

    /**
     * Scholarship entry: hidden for non-VIP users without any request. INVISIBLE rather than GONE
     * keeps its space in the layout.
     */
    private void loadScholarship() {
        if (!AppComponents.getVipInfo().isVip()) {
            tvScholar.setVisibility(View.INVISIBLE);
            return;
        }
        ScholarshipEntryLoader.fetchEntry(new ScholarshipEntryLoader.EntryCallback() {
            @Override
            public void onEntryLoaded(boolean valid, int amount, String button, final String action) {
                // The amount is divided by 100 with integer division before formatting, so 12345
                // shows as "123".
                if (valid) {
                    tvScholar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.home_scholorship_boarder, 0, 0, 0);
                    tvScholar.setText(formatCount(amount / 100));
                    tvScholar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @AutoClick
                        public void onClick(View v) {
                            ClickTracker.reportClick(v);
                            // The captured action opens only when it is non-empty, but the click
                            // is reported in every case.
                            if (!TextUtils.isEmpty(action)) {
                                Router.getInstance().open(HomeActivity.this, action);
                            }

                            ShareReport.reportEvent(HomeActivity.this, "Main_Page",
                                    "奖学金icon点击");
                        }
                    });
                    tvScholar.setVisibility(View.VISIBLE);
                } else {
                    // An invalid result removes the drawable and the click listener, so a stale
                    // action from an earlier valid load cannot be opened.
                    tvScholar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    tvScholar.setVisibility(View.INVISIBLE);
                    tvScholar.setOnClickListener(null);
                }
            }
        });
    }

    /**
     * Picture-book common window card: when it has a picture, the dialog is shown only after the
     * bitmap loads; a failed load or an empty picture shows nothing.
     */
    @Override
    public void onSuccess(final GuideCard guideCard) {
        if (!TextUtils.isEmpty(guideCard.getPic())) {
            AppComponents.getImageLoader().loadBitmapAsync(guideCard.getPic(),
                    new ImageLoader.LoadCompleteListener() {
                        @Override
                        public void onLoadComplete(boolean success, Bitmap bitmap, String url) {
                            if (success && bitmap != null) {
                                CommentDlg.show(HomeActivity.this, bitmap, guideCard.getRoute(), "picturebook_common_window");
                            }
                        }
                    });
        }
    }

    @Override
    public void onFail() {

    }

    /**
     * Runs 1 second after onPause and calls stopAll on vgAnim.
     */
    private final Runnable startAnimRunnable = new Runnable() {

        @Override
        public void run() {
            vgAnim.stopAll();
        }
    };
    /**
     * Runs 1 second after onResume and calls startLoop(false) on vgAnim.
     */
    private final Runnable stopAnimRunnable = new Runnable() {

        @Override
        public void run() {
            vgAnim.startLoop(false);
        }
    };
    /**
     * Non-null only while an ad fetch is in flight; both ad callbacks clear it, and the course-tab
     * event reads it to avoid a duplicate request.
     */
    private HttpTask adRequest;

    /**
     * Fetches the ad unless the view is already inflated. The stub is inflated only for a VIP user
     * and a non-empty action, and the advertiseView null check inside the callback stops a second
     * response from inflating it again.
     */
    private void loadAdvertise() {
        if (advertiseView != null) {
            return;
        }
        adRequest = AdvertLoader.fetchAdvert(new AdvertLoader.AdvertCallback() {
            @Override
            public void onAdvert(final String url, final String action) {
                if (!TextUtils.isEmpty(action) && advertiseView == null) {
                    adUrl = action;
                    if (AppComponents.getVipInfo().isVip()) {
                        advertiseView = mViewStub.inflate();
                        ImageView imvAdvertise = (ImageView) advertiseView.findViewById(R.id.imvAdvertise);
                        AppComponents.getImageLoader().loadUrlImage(url, imvAdvertise, R.drawable.advertising_pic);

                        advertiseView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            @AutoClick
                            public void onClick(View v) {
                                ClickTracker.reportClick(v);
                                ShareReport.reportEvent(HomeActivity.this, "Main_Page", "申请试听广告点击");

                                Router.getInstance().open(HomeActivity.this, action);
                            }
                        });
                    }
                }

                // Set even when the action was empty or the user is not VIP, so the next course
                // tap takes the notification path instead of loading again.
                adReady = true;
                LoadingDialog.dismiss(HomeActivity.this);
                adRequest = null;
            }

            @Override
            public void onError(String error) {
                LoadingDialog.dismiss(HomeActivity.this);
                adRequest = null;
            }
        });
    }

    /**
     * Account info changes trigger another ad fetch, which returns at once once the ad view
     * exists.
     */
    @Override
    public void onInfoChanged() {
        loadAdvertise();
    }

    /**
     * Chooses the background for landscape-capable large pads, other landscape-capable devices, or
     * portrait, and sizes imvBg to the screen width times calcBackgroundHeight. If the drawable
     * fails to load, nothing changes and the animation is not restarted.
     */
    private void updateBackground() {
        if (imvBg == null) {
            return;
        }

        int screenWidth = DisplayUtil.getScreenWidth(this);
        int screenHeight = calcBackgroundHeight();
        Drawable drawable;
        if (canLandscape()) {
            if (DisplayUtil.isLargePad(this)) {
                drawable = DrawableLoader.load(this, R.drawable.bg_home_big);
            } else {
                drawable = DrawableLoader.load(this, R.drawable.bg_home_pad_land);
            }
        } else {
            drawable = DrawableLoader.load(this, R.drawable.bg_home);
        }

        if (drawable != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imvBg.getLayoutParams();
            layoutParams.height = screenHeight;
            layoutParams.width = screenWidth;
            imvBg.setLayoutParams(layoutParams);
            imvBg.setImageDrawable(drawable);
            // Passing true posts scrollAnimRunnable even if the animation is already running, so
            // it begins again with the new background height.
            updateAnim(true);
        }
    }

    /**
     * Background height from the screen width and the design aspect ratio of each background.
     * Example: portrait at 1080px gives 1080 * 1640 / 1125 = 1574.4, truncated to 1574; a large
     * pad at 1536px gives 1536 * 879 / 768 = 1758.
     */
    private int calcBackgroundHeight() {
        int width = DisplayUtil.getScreenWidth(this);
        int height;
        if (canLandscape()) {
            if (DisplayUtil.isLargePad(this)) {
                height = (int) (width * 879 / 768.f);
            } else {
                height = (int) (width * 480 / 768f);
            }

        } else {
            height = (int) (width * 1640 / 1125f);
        }

        return height;
    }

    // Icon sizes and positions are given in units of the background design.
    public void layoutIcons() {
        // The order of views fixes the index used in scale, originW, originTop and originLeft;
        // moving a view means moving its values in all four arrays.
        View[] views = new View[5];
        views[0] = imgPictureBook;
        views[1] = imgGrowup;
        views[2] = imgSong;
        views[3] = imgAlbum;
        views[4] = imgDiscovery;
        float[] scale = new float[5];
        // Height-to-width ratio of each icon image, used to derive the view height from its
        // computed width.
        scale[0] = 217 / 242f;
        scale[1] = 145 / 148f;
        scale[2] = 135 / 135f;
        scale[3] = 149 / 135f;
        scale[4] = 23 / 24f;

        float[] originW = new float[5];
        float[] originTop = new float[5];
        float[] originLeft = new float[5];
        // Portrait design container size; only the landscape branches replace it.
        float originContainW = 375f;
        float originContainH = 546f;
        if (canLandscape()) {
            if (DisplayUtil.isLargePad(this)) {
                originW[0] = 346;
                originW[1] = 226;
                originW[2] = 230;
                originW[3] = 237;
                originW[4] = 215;

                originTop[0] = 30;
                originTop[1] = 345;
                originTop[2] = 400;
                originTop[3] = 590;
                originTop[4] = 800;

                originLeft[0] = 338;
                originLeft[1] = 69;
                originLeft[2] = 481;
                originLeft[3] = 214;
                originLeft[4] = 470;
                originContainW = 768;
                originContainH = 879;
            } else {
                originW[0] = 242;
                originW[1] = 148;
                originW[2] = 140;
                originW[3] = 136;
                originW[4] = 120;

                originTop[0] = 30;
                originTop[1] = 160;
                originTop[2] = 284;
                originTop[3] = 320;
                originTop[4] = 460;

                originLeft[0] = 391;
                originLeft[1] = 108;
                originLeft[2] = 494;
                originLeft[3] = 232;
                originLeft[4] = 420;
                originContainW = 767;
                originContainH = 479;
            }
        } else {
            originW[0] = 242;
            originW[1] = 148;
            originW[2] = 135;
            originW[3] = 135;
            originW[4] = 120;

            originTop[0] = 30;
            originTop[1] = 196;
            originTop[2] = 261;
            originTop[3] = 380;
            originTop[4] = 490;


            originLeft[0] = 133;
            originLeft[1] = 12;
            originLeft[2] = 219;
            originLeft[3] = 100;
            originLeft[4] = 210;
        }

        // Each design value becomes a fraction of the container. Example, portrait picture book:
        // width 242 / 375 = 0.645, left 133 / 375 = 0.355, top 30 / 546 = 0.055.
        for (int id = 0; id < views.length; id++) {
            float width = (float) originW[id] / originContainW;
            layoutView(views[id], width, scale[id], originLeft[id] / originContainW,
                    originTop[id] / originContainH);
        }

    }


    /**
     * Turns design fractions into pixel sizes. The width shrinks by fitScale when the space left
     * after 150dp is shorter than the background, and the left margin grows by 1 / sqrt(fitScale).
     * The top margin stretches on tall screens, by at most 1.2 before the square root.
     */
    public void layoutView(View view, float scaleWidth, float imageHeightWidthScale, float margin,
                           float marginTop) {
        int screenWidth = DisplayUtil.getScreenWidth(this);
        int screenHeight = calcBackgroundHeight();
        float availableHeight = DisplayUtil.getScreenHeight(this) -
                DisplayUtil.dpToPx(150, this);
        float fitScale = 1.f * availableHeight / screenHeight;

        // Example: a 2340px-tall screen at density 3 leaves 1890px; 1890 / 1574 = 1.20, and
        // sqrt(1.20) * 0.95 = 1.04, which is then capped at 1. A ratio of 0.81 would give 0.855
        // instead.
        fitScale = (float) (Math.sqrt(fitScale) * 0.95);

        if (fitScale > 1.f) {
            fitScale = 1.f;
        }

        scaleWidth *= fitScale;
        margin = (float) (margin / Math.sqrt(fitScale));
        // With fitScale 1 at 1080px width, the picture book gets 696px width, 624px height (696 *
        // 217 / 242) and a 383px left margin.
        int width = (int) (screenWidth * scaleWidth);
        int height = (int) (width * imageHeightWidthScale);
        int leftMargin = (int) (margin *
                DisplayUtil.getScreenWidth(this));
        // In the 1.20 example this gives 1.44, capped at 1.2, and then sqrt 1.095 for every icon
        // except the picture book, whose top margin is not stretched (1574 * 0.055 = 86px).
        float scaleHeight = Math.max(1.f, 1.f * availableHeight / screenHeight);
        float scale = scaleHeight * scaleHeight;
        if (scale > 1.2f) {
            scale = 1.2f;
        }

        if (R.id.img_picturebook != view.getId()) {
            scale = (float) Math.sqrt(scale);
        } else {
            scale = 1.f;
        }

        int topMargin = (int) (screenHeight *
                marginTop * scale);
        // The margins are written into the existing layout params object; setLayoutParams is not
        // called on the view.
        view.getLayoutParams().width = width;
        view.getLayoutParams().height = height;
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).leftMargin = leftMargin;
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin = topMargin;
    }

    /**
     * The discovery icon is not given a resource image here; its animated state follows the
     * discover red point instead.
     */
    private void loadImages() {
        AppComponents.getImageLoader().loadResImage(R.drawable.home_picturebook, imgPictureBook);
        AppComponents.getImageLoader().loadResImage(R.drawable.home_growup, imgGrowup);
        imgDiscovery.setAnimated(NotifyCache.getInstance().hasNewNotify("discover"));
        AppComponents.getImageLoader().loadResImage(R.drawable.home_album, imgAlbum);
        AppComponents.getImageLoader().loadResImage(R.drawable.home_song, imgSong);
    }

    @OnClick(R.id.img_discovery)
    public void showDiscoveryActivity() {
        // The shake stops before the launch, so it does not carry on while the discovery screen is
        // open.
        imgDiscovery.stopShake();
        DiscoveryActivity.LAUNCHER.launch(this);
        ShareReport.reportEvent(this, "NewMain_Page", "发现点击");
    }

    @OnClick(R.id.img_picturebook)
    public void showPictureBookDetailActivity() {
        // stopAndConsume ends the guide overlay, and its return value goes to the book list as the
        // guide argument.
        BookDifficultyListActivity.openWithGuide(this, imvFreshGuide.stopAndConsume());
        ShareReport.reportEvent(this, "NewMain_Page", "绘本馆点击");
    }

    @OnClick(R.id.img_album)
    public void showAlbumActivity() {
        AlbumListActivity.launcher.launch(this);
        PlaylistPlayer player = PlaylistPlayer.getInstance();
        // Refreshes the player only when a playlist exists but is not playing; a playing list is
        // left untouched.
        if ((!player.hasPlayList() || !player.isPlaying())) {
            if (player.hasPlayList()) {
                player.refresh();
            }
        }
        ShareReport.reportEvent(this, "NewMain_Page", "磨耳朵点击");
    }

    @OnClick(R.id.img_growup)
    public void showGrowup() {
        MomentsActivity.launch(this);
        ShareReport.reportEvent(this, "NewMain_Page", "成长圈点击");
    }

    @OnClick(R.id.img_song)
    public void gotoSong() {
        // The route comes from online config under home_song_route, and the built-in default is
        // used when the key is absent.
        Router.getInstance().open(this, AppComponents.getOnlineConfig().getStringOrDefault("home_song_route", "/web?url=https%3a%2f%2fwww.reading.example%2fklian%2fweb%2fdist%2fm%2fapp%2fcourse-price.html"));
        ShareReport.reportEvent(this, "NewMain_Page", "童谣点击");
    }

    // Guide position as fractions of the background width and height.
    private void layoutFreshGuide() {
        // The left margin uses the screen width and the top margin uses the background height,
        // matching how the background itself is sized.
        int width = DisplayUtil.getScreenWidth(TalkApplication.getInstance());
        float rateX = 0;
        float rateY = 0;
        if (canLandscape()) {
            if (DisplayUtil.isLargePad(this)) {
                rateX = 0.67057294f;
                rateY = 0.29579067f;
            } else {
                rateX = 0.6975228f;
                rateY = 0.33854166f;
            }
        } else {
            rateX = 0.70666665f;
            rateY = 0.36630037f;
        }
        ((ViewGroup.MarginLayoutParams) imvFreshGuide.getLayoutParams()).topMargin = (int) (rateY * calcBackgroundHeight());
        ((ViewGroup.MarginLayoutParams) imvFreshGuide.getLayoutParams()).leftMargin = (int) (rateX * width);
    }

    /**
     * Releases the images while the screen is stopped; refreshLayout puts them back in onStart.
     * The discovery icon uses its own recycle rather than a null bitmap.
     */
    private void clearImages() {
        imgPictureBook.setImageBitmap(null);
        imgGrowup.setImageBitmap(null);
        imgDiscovery.recycle();
        imgAlbum.setImageBitmap(null);
        imvBg.setImageDrawable(null);
        imgSong.setImageBitmap(null);
    }

    /**
     * Reloads the background and the icon images, without touching the icon layout.
     */
    private void refreshLayout() {
        updateBackground();
        loadImages();
    }

    /**
     * Lays the background, icons and check-in margin out again when the screen configuration
     * changes. It does nothing while the bound views are null, and moves the guide only if it has
     * not been consumed yet.
     */
    public void onScreenConfigChange() {
        if (vgCheckin != null && imvFreshGuide != null) {
            updateBackground();
            layoutIcons();
            vgCheckin.adjustTopMargin();
            if (imvFreshGuide.isPending()) {
                layoutFreshGuide();
            }
        } else {
            return;
        }
    }

    /**
     * Second notice in the chain after the message head. A guide is shown only while the message
     * head is hidden, and it always hides the remind notice; with no guide the chain falls through
     * to loadRemindNotice.
     */
    private void loadClassNotice() {
        GuideLoader.loadGuide(new GuideLoader.GuideCallback() {
            @Override
            public void onGuide(String guide) {
                if (!vgMessageHead.isShowing()) {
                    tvClassNotice.setVisibility(View.VISIBLE);
                    HtmlTextUtils.setHtmlText(tvClassNotice, guide);
                } else {
                    tvClassNotice.setVisibility(View.GONE);
                }
                vgNoticeHead.hide();
            }

            @Override
            public void onNoGuide() {
                tvClassNotice.setVisibility(View.GONE);
                loadRemindNotice();
            }
        });

    }

    /**
     * Last notice in the chain. The visibility test runs again in the callback because another bar
     * may have appeared while the request was in flight.
     */
    private void loadRemindNotice() {
        if (vgMessageHead.isShowing() || tvClassNotice.getVisibility() == View.VISIBLE || vgNoticeHead.isShowing()) {
            return;
        } else {
            homeManager.requestNotice(new NoticeManager.NoticeListener() {
                @Override
                public void onNotice(String avatar, String json, String nickname, ChatItem item) {
                    try {
                        // A notice whose JSON cannot be parsed is dropped without a report; one
                        // with empty content is reported but not shown.
                        JSONObject jsonObject = new JSONObject(json);
                        String content = jsonObject.optString("content");
                        ShareReport.reportEvent(HomeActivity.this, "Main_Page", "提醒消息条出现");
                        if (!TextUtils.isEmpty(content) && !vgMessageHead.isShowing() && tvClassNotice.getVisibility() != View.VISIBLE
                                && !vgNoticeHead.isShowing()) {
                            vgNoticeHead.show(avatar, content, nickname, item);
                        }
                    } catch (JSONException ex) {
                    }
                }
            });
        }
    }

    /**
     * Highest-priority notice: on success the message head is bound and the other two bars are
     * hidden; on failure it fades out and the class-notice step follows.
     */
    private void loadMessageHead() {
        MessageApi.fetch(new MessageApi.MessageListener() {
            @Override
            public void onSuccess(GuideCard card) {
                vgMessageHead.bindData(card);
                vgNoticeHead.hide();
                tvClassNotice.setVisibility(View.GONE);
            }

            @Override
            public void onFail() {
                vgMessageHead.fadeOut();
                loadClassNotice();
            }
        });
    }

    /**
     * Called by the notice head when it closes; while resumed it tries to fetch the next remind
     * notice.
     */
    @Override
    public void onClose() {
        if (resumed) {
            loadRemindNotice();
        }
    }

    /**
     * Refreshes the children of a running animation unless reset is requested; otherwise it posts
     * scrollAnimRunnable, which begins the animation again once the scroll view has a height.
     */
    private void updateAnim(boolean reset) {
        if (vgAnim.isStarted() && !reset) {
            vgAnim.ensureChildren();
        } else {
            mScrollView.post(scrollAnimRunnable);
        }
    }

    /**
     * The key is per uid with a default of true, so each account's first visit reads true and
     * writes false at once. Only the value held in the field keeps the first-entry state after
     * that.
     */
    private void loadFirstEnterFlag() {
        String key = "first_enter_home" + AppComponents.getAccountManager().getUid();
        firstEnter = AppComponents.getPrefs().getBoolean(key, true);
        if (firstEnter) {
            AppComponents.getPrefs().edit().putBoolean(key, false).apply();
        }
    }

    /**
     * Counts every run of initViews in prefs. On exactly the 20th, 50th and 100th, it fetches the
     * online service user and passes it to showOpenMarketDialog together with 500L; a failed fetch
     * shows nothing.
     */
    private void checkLoginTimes() {
        String times = "login_times";
        int loginTimes = AppComponents.getPrefs().getInt(times, 0) + 1;
        AppComponents.getPrefs().edit().putInt(times, loginTimes).apply();
        if (loginTimes == 20 || loginTimes == 50 || loginTimes == 100) {
            OnlineServiceApi.fetchOnlineService(new OnlineServiceApi.OnlineServiceCallback() {
                @Override
                public void onSuccess(UserInfo user) {
                    showOpenMarketDialog(500L, user);
                }

                @Override
                public void onFail(String error) {
                }
            });
        }


    }

    @Override
    public void onBackPressed() {
        // The dismiss calls run in order, and the box alert is attempted only if the picture-book
        // alert was not dismissed. The back press is consumed when either of them returns true.
        if ((MainActivity.launcher.getActivity() != null
                && PictureBookTaskAlert.dismiss(MainActivity.launcher.getActivity()))
                || BoxOpenedAlert.removeAlert(this)) {
        } else {
            // Reached only when neither alert consumed the back press.
            super.onBackPressed();
        }
    }


    /**
     * One-shot trial route. The flag is cleared only in the success callback, so a request that
     * never succeeds is tried again on the next creation; an empty route clears the flag without
     * opening anything.
     */
    private void showFreeTrialBanner() {
        String key = "free_trial";

        if (AppComponents.getPrefs().getBoolean(key, true)) {
            AuditionApi.requestRoute(new AuditionApi.RouteCallback() {
                @Override
                public void onSuccess(String route) {
                    if (!TextUtils.isEmpty(route)) {
                        Router.getInstance().open(HomeActivity.this, route);
                    }
                    AppComponents.getPrefs().edit().putBoolean("free_trial", false).apply();
                }
            });
        }
    }

    /**
     * Shown to VIP users only, and at most once per calendar day because isFreshPromptShown
     * records the day it first returns false.
     */
    private void showFreshPrompt() {
        if (!AppComponents.getVipInfo().isVip()) {
            return;
        }

        VipApi.fetchNewUserCoupon("", new VipApi.NewUserCouponCallback() {
            @Override
            public void onCoupon(String route, String icon, String couponEndTime) {
                if (!isFreshPromptShown(route)) {
                    VipFreshPromptDlg.show(HomeActivity.this, route, couponEndTime, icon);
                }
            }
        });
    }

    /**
     * Returns true if the prompt was already shown today. Otherwise it stores the current time
     * before returning false, so a second call on the same day returns true even if the dialog
     * never appeared.
     */
    private boolean isFreshPromptShown(String route) {
        String key = "fresh_prompt_time";
        long showTime = AppComponents.getPrefs().getLong(key, 0L);
        long now = System.currentTimeMillis();
        if (DateUtil.isSameDay(now, showTime)) {
            return true;
        }

        AppComponents.getPrefs().edit().putLong(key, now).apply();
        return false;
    }

    /**
     * Makes checkVipExpire run its requests at most once per activity instance, even though
     * onProfileChanged calls it on every profile change.
     */
    private boolean expireChecked;

    /**
     * Runs only after a profile has loaded, only once, and only for VIP users. Each of the two
     * cards is fetched while the value stored under its uid-keyed pref differs from the profile's
     * getUt value; that value is stored only after the dialog shows, so each dialog appears at
     * most once per uid and value.
     */
    private void checkVipExpire() {
        if (SelfProfileManager.getInstance().getProfile() == null) {
            return;
        }

        if (expireChecked) {
            return;
        }

        if (!AppComponents.getVipInfo().isVip()) {
            return;
        }

        expireChecked = true;

        // Captured as final so that both image callbacks store the value that was read here.
        final long expireTime = SelfProfileManager.getInstance().getProfile().getVipInfo().getUt();

        if (AppComponents.getPrefs().getLong("has_expire_ut" + AppComponents.getAccountManager().getUid(), 0) != expireTime) {
            GuideCardApi.fetch("picturebook_index_expired_vip", new GuideCardApi.GuideCardListener() {
                @Override
                public void onSuccess(final GuideCard guideCard) {
                    // A card without a picture or route is skipped, and its pref is left
                    // unchanged, so a later check can try again.
                    if (TextUtils.isEmpty(guideCard.getPic()) || TextUtils.isEmpty(guideCard.getRoute())) {
                        return;
                    }

                    AppComponents.getImageLoader().loadBitmapAsync(guideCard.getPic(),
                            new ImageLoader.LoadCompleteListener() {
                                @Override
                                public void onLoadComplete(boolean success, Bitmap bitmap, String url) {
                                    if (success && bitmap != null) {
                                        VipRenewDlg.show(HomeActivity.this, bitmap, guideCard.getRoute());
                                        AppComponents.getPrefs().edit().putLong("has_expire_ut" + AppComponents.getAccountManager().getUid(), expireTime).apply();

                                        ShareReport.reportEvent(HomeActivity.this, "Main_Page",
                                                "会员卡已经过期弹框出现");
                                    }
                                }
                            });
                }

                @Override
                public void onFail() {

                }
            });
        }

        // Independent of the expired check above, so when both cards come back with pictures, both
        // dialogs can be shown.
        if (AppComponents.getPrefs().getLong("near_expire_ut" + AppComponents.getAccountManager().getUid(), 0) != expireTime) {
            GuideCardApi.fetch("picturebook_index_expire_vip", new GuideCardApi.GuideCardListener() {
                @Override
                public void onSuccess(final GuideCard guideCard) {
                    if (TextUtils.isEmpty(guideCard.getPic()) || TextUtils.isEmpty(guideCard.getRoute())) {
                        return;
                    }

                    AppComponents.getImageLoader().loadBitmapAsync(guideCard.getPic(),
                            new ImageLoader.LoadCompleteListener() {
                                @Override
                                public void onLoadComplete(boolean success, Bitmap bitmap, String url) {
                                    if (success && bitmap != null) {
                                        VipRenewDlg.show(HomeActivity.this, bitmap, guideCard.getRoute());
                                        AppComponents.getPrefs().edit().putLong("near_expire_ut" + AppComponents.getAccountManager().getUid(), expireTime).apply();

                                        ShareReport.reportEvent(HomeActivity.this, "Main_Page",
                                                "会员卡即将过期弹框出现");
                                    }

                                }
                            });
                }

                @Override
                public void onFail() {

                }
            });
        }
    }

    /**
     * Comment-message updates bring a new remind notice only while resumed, and still only when no
     * other bar is showing.
     */
    @Override
    public void onMessageUpdate() {
        if (resumed) {
            loadRemindNotice();
        }
    }

    /**
     * Rule link in the experience alert: reports the click and opens the experience rules page.
     */
    @Override
    public void onRuleClick() {
        ShareReport.reportEvent(this, "Main_Page", "如何获取贝壳点击");
        WebViewActivity.open(this, WebPage.kExperienceRule.getUrl());
    }
}
