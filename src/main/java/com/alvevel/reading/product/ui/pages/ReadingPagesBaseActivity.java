/*
 * Hosts the picture-book reader shared by the listening and recording subclasses. initData reads
 * the intent extras, picks a ProductManager load call by reading mode and shows a loading dialog.
 * registerListeners makes this activity the manager's callback, so onFirstPageLoaded can build the
 * pager adapter, title and guide; onFinished and onProfileChanged later refresh that adapter once
 * loading completes. Pager scroll callbacks keep the scrolling and lastPage state that drives
 * page-turn analytics, and updateControls fades the chrome in and out through setViewVisible.
 * Subclasses supply updateLayout, onExit and onGuideConfirmed and drive audio, paging and sharing
 * through the protected helpers.
 */
package com.alvevel.reading.product.ui.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.WeChatHelper;
import cn.obvalia.talk.ui.utils.share.PalFishShareActivity;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.achievement.data.LearnStatistics;
import com.alvevel.reading.achievement.ui.AchieveGetAlert;
import com.alvevel.reading.app.setting.onlineservice.OnlineServiceApi;
import com.alvevel.reading.book.ShareType;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.data.ReadingStateManager;
import com.alvevel.reading.book.data.ShareStatusApi;
import com.alvevel.reading.product.picturebook.BookPage;
import com.alvevel.reading.product.picturebook.DictionaryEvent;
import com.alvevel.reading.product.picturebook.EvaluationResult;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductManager;
import com.alvevel.reading.product.picturebook.ProductPageList;
import com.alvevel.reading.product.ui.pages.widgets.ReadControllerFragment;
import com.alvevel.reading.productaudioplay.model.LyricHighlighter;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.util.ActivityUtils;

import java.util.HashMap;

/**
 * Serves as the listener for the pager, sharing, achievements, the page list, the VIP guide, the
 * end page, read controllers and profile changes at once, so each callback below runs on this one
 * instance and shares its fields.
 */
public abstract class ReadingPagesBaseActivity extends BaseActivity implements ViewPager.OnPageChangeListener,
        ShareHelper.ShareListener, ShareBuilder.ShareCallback, AchievementManager.DeltaListener,
        AchievementManager.CommentSignCallback, ProductPageList.PageListListener, ReadingVipGuideDlg.VipGuideListener,
        PictureBookEndPageFragment.EndPageHost, ReadControllerFragment.ReadControllerProvider, SelfProfileManager.ProfileChangeListener {

    /**
     * Modes 0 and 1 count as listen mode and 2 as read mode, in isListenMode and isReadMode. The
     * mode also picks the loader call in initData, and any other value makes initData return
     * false.
     */
    protected int readingMode = 0; //阅读模式 0、1:听绘本 2:录绘本
    protected long bookId = 0;
    /**
     * Read from the intent first, then replaced in onFirstPageLoaded with the id of the product
     * that actually loaded.
     */
    protected long productId = 0;
    protected int productType = 0;

    protected boolean isTrial = false; //是否为试听模式

    /**
     * 场景id
     */
    protected long sceneId = 0;


    private ImageView backButton;
    private ImageView autoPlayButton;
    private TextView titleView;
    private TextView pageCountView;
    /**
     * Protected so subclasses can page and query the current item. Its scroll duration is
     * customised in initPager.
     */
    protected ViewPagerFixed viewPager;
    /**
     * Stays null until onFirstPageLoaded. Some methods check for null, but isNextPageLoaded,
     * refreshPage, startPageAudio and the regular-page branch of updateControls use it directly.
     */
    protected PictureBookPagerAdapter pagerAdapter;

    /**
     * Loaded from a per-mode preference in initData, and flipped and saved again by the auto-play
     * button.
     */
    private boolean autoPlay;
    private View pictureBookCourseView;
    private ImageView personView;

    /**
     * Loaded once in initViews and reused both by startSwing and by the end-page branch of
     * updateControls.
     */
    private Animation swingAnimation;

    protected boolean isContest; // 是否比赛

    /**
     * Set from the status callback whatever the status is. The course-view click checks only that
     * this is non-empty.
     */
    private String shareUrl = null;

    /**
     * Becomes true only when the status is 1 and the url is non-empty. It gates showing the course
     * view and clearing the person animation.
     */
    private boolean shareUrlLoaded = false;
    /**
     * True when the first page arrives before the whole product has loaded. onProfileChanged
     * consumes it once, after loading finishes.
     */
    private boolean pendingRefresh;
    /**
     * Holds at most one running fade per view, so a new setViewVisible call can cancel the
     * previous fade before starting its own.
     */
    private final HashMap<View, ViewPropertyAnimatorCompat> pageAnimators = new HashMap<>();
    /**
     * Written by onResult and read by exitPages to decide whether to fetch the online-service user
     * and show the market dialog.
     */
    private boolean marketPending = false;

    protected ProductManager productManager;
    protected ProductInfo product;
    /**
     * True from the start of a drag (state 1) until the pager goes idle (state 0).
     * maybeShowVipGuide stays quiet while it is set.
     */
    private boolean scrolling = false;
    /**
     * -1 means no drag is being tracked. It is set when a drag starts and reset after
     * trackPageTurn reports.
     */
    private int lastPage = -1;
    private boolean dictionaryShowing = false;

    private View guideRoot;
    private ImageView guideImage;

    /**
     * Supplied by subclasses through setShareInfo. shareReading does nothing while it is null.
     */
    protected LearnStatistics shareInfo;
    /**
     * Created lazily by startPageAudio and shared by every page fragment. onDestroy stops it.
     */
    private LyricHighlighter audioPlayer;
    /**
     * Keeps a non-zero delta that arrives while the activity is stopped, so onStart can show the
     * rewards later.
     */
    private int pendingAchieveCheck;

    /**
     * Does nothing when the context does not resolve to an Activity. Otherwise it opens the
     * recording pages with contest off and scene 0.
     */
    public static void openVerticalReading(Context context, long productId, BookInfo.ScreenType screenType) {
        Activity activity = ActivityUtils.getActivity(context);
        if (null != activity) {
            openReadingPages(activity, productId, BookInfo.ScreenType.Vertical, false, 0);
        }
    }

    /**
     * Opens the recording pages through PictureBookPagesReadingActivity, passing the contest flag
     * and scene id on.
     */
    public static void openReadingPages(Context context, long productId,
                                        BookInfo.ScreenType screenType, boolean contest, long sceneId) {
        Activity activity = ActivityUtils.getActivity(context);
        if (null != activity) {
            PictureBookPagesReadingActivity.openRecordPage(activity, productId, contest, sceneId);
        }
    }

    /**
     * Starts the listening pages for an official product and takes no page or trial options.
     */
    public static void openListeningPages(Context context, long productId,
                                          BookInfo.ScreenType screenType) {
        Activity activity = ActivityUtils.getActivity(context);
        if (null != activity) {
            PictureBookPagesListeningActivity.startOfficialProduct(activity, productId);
        }
    }

    /**
     * Forwards to openListeningPagesAt as a non-trial session with scene 0, at the given page.
     */
    public static void openReadingPagesAt(Context context, long productId,
                                          BookInfo.ScreenType screenType, int page) {
        Activity activity = ActivityUtils.getActivity(context);
        if (null != activity) {
            openListeningPagesAt(activity, productId, screenType, page, false, 0);
        }
    }

    /**
     * Unlike the sceneId field, the scene id here is an int, and it is passed to launchProduct
     * together with the start page and trial flag.
     */
    public static void openListeningPagesAt(Context context, long productId,
                                            BookInfo.ScreenType screenType, int page, boolean isTrial, int sceneId) {
        Activity activity = ActivityUtils.getActivity(context);
        if (null != activity) {
            PictureBookPagesListeningActivity.launchProduct(activity, productId, page, isTrial, sceneId);
        }
    }

    @Override
    protected boolean initData() {
        // Lets the hardware volume keys change the music stream, which page audio uses, while this
        // activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        Intent intent = getIntent();
        readingMode = intent.getIntExtra("mode", 0);
        productId = intent.getLongExtra("productId", 0);
        bookId = intent.getLongExtra("bookId", 0);
        productType = intent.getIntExtra("producType", 0);
        isContest = intent.getBooleanExtra("contest", false);
        sceneId = intent.getLongExtra("scene", 0);
        isTrial = intent.getBooleanExtra("isTrial", false);
        // Runs after readingMode is read, because loadAutoPlay picks its preference key with
        // isReadMode.
        autoPlay = loadAutoPlay();
        productManager = new ProductManager(this);
        // Mode 0 loads by product id and type, mode 1 loads a product by book id, and mode 2 loads
        // a series by book id.
        switch (readingMode) {
            case 0:
                productManager.loadProductWithType(productId, productType);
                break;
            case 1:
                productManager.loadProduct(bookId);
                break;
            case 2:
                productManager.loadProductSeries(bookId);
                break;
            // Unknown modes return before the loading dialog is shown. For valid modes the dialog
            // stays up until onFirstPageLoaded or onError dismisses it.
            default:
                return false;
        }
        LoadingDialog.show(this);
        return true;
    }

    @Override
    protected void getViews() {
        titleView = (TextView) findViewById(R.id.tvTitle);
        viewPager = (ViewPagerFixed) findViewById(R.id.viewPager);
        pictureBookCourseView = findViewById(R.id.vgPictureBookCourse);
        personView = (ImageView) findViewById(R.id.ivPerson);
        pageCountView = (TextView) findViewById(R.id.tvPageCount);
        backButton = (ImageView) findViewById(R.id.imvBack);
        autoPlayButton = (ImageView) findViewById(R.id.tvAutoPlay);
    }

    @Override
    protected void initViews() {
        // Listen mode uses the icon_autoplay pair and read mode the icon_autoplayorigin pair. When
        // autoPlay is true the _manu icon is shown, and the click handler below keeps the same
        // mapping.
        if (isListenMode()) {
            AppComponents.getImageLoader().display(
                    autoPlay ? R.drawable.icon_autoplay_manu : R.drawable.icon_autoplay_auto,
                    autoPlayButton);
        } else {
            AppComponents.getImageLoader().display(
                    autoPlay ? R.drawable.icon_autoplayorigin_manu : R.drawable.icon_autoplayorigin_auto,
                    autoPlayButton);
        }

        // The share status request only starts here. Its result lands later in the callback set up
        // inside fetchShareUrl.
        fetchShareUrl();
        initSwingAnimation();
        initIcons();
    }

    @Override
    protected void registerListeners() {
        // The back icon exits at once, without the leave confirmation that onBackPressed shows.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                onExit();
            }
        });
        // The product manager reports back through this activity's onFirstPageLoaded, onFinished and
        // onError.
        productManager.setCallback(this);
        viewPager.addOnPageChangeListener(this);
        pictureBookCourseView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // Opens the web page only when a url was returned. It reports an event keyed by
                // mode first, so the report is tied to an actual open.
                if (null != shareUrl && shareUrl.length() > 0) {
                    if (isListenMode()) {
                        ShareReport.reportEvent(ReadingPagesBaseActivity.this, "Share_Event", "听绘本尾页-点击广告位");
                    } else {
                        ShareReport.reportEvent(ReadingPagesBaseActivity.this, "Share_Event", "录绘本尾页-点击广告位");
                    }
                    WebViewActivity.open(ReadingPagesBaseActivity.this, shareUrl);
                }
            }
        });
        autoPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // Flips the flag and persists it under the current mode's key before updating the
                // icon, toast and analytics.
                autoPlay = !autoPlay;
                saveAutoPlay(autoPlay);
                if (isListenMode()) {
                    AppComponents.getImageLoader()
                            .display(autoPlay ? R.drawable.icon_autoplay_manu : R.drawable.icon_autoplay_auto,
                                    autoPlayButton);
                    // Subclasses are told about the change only in listen mode. Read mode only
                    // changes the icon and reports the event.
                    onAutoPlayChanged(autoPlay);
                    ToastUtil.show(autoPlay ? R.string.read_auto_play_off : R.string.read_auto_play_on);
                    String event = autoPlay ? "切换成手动翻页" : "切换成自动动翻页";
                    ShareReport.reportEvent(ReadingPagesBaseActivity.this, "Book_Read", event);
                } else {
                    AppComponents.getImageLoader()
                            .display(autoPlay ? R.drawable.icon_autoplayorigin_manu : R.drawable.icon_autoplayorigin_auto,
                                    autoPlayButton);
                    ToastUtil.show(autoPlay ? R.string.read_mode_auto_play_origin_off
                            : R.string.read_mode_auto_play_origin_on);
                    String event = autoPlay ? "切换到手动播放原声" : "切换到自动播放原声";
                    ShareReport.reportEvent(ReadingPagesBaseActivity.this, "Book_Record", event);
                }
            }
        });
        // Paired with removeListener in onDestroy, so the singleton does not keep calling a
        // destroyed activity.
        SelfProfileManager.getInstance().addListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapter is null until the product loads in onFirstPageLoaded. The pager is refreshed
        // before the subclass relayouts for the new configuration.
        if (null != pagerAdapter) {
            pagerAdapter.notifyDataSetChanged();
        }
        updateLayout();
    }

    /**
     * Subclass hook for relayout. onConfigurationChanged calls it after every configuration
     * change, after refreshing the pager.
     */
    abstract void updateLayout();

    private void initIcons() {
        ImageView bg = (ImageView) findViewById(R.id.ivBg);
        AppComponents.getImageLoader().display(R.drawable.icon_go_bg, bg);
        AppComponents.getImageLoader().display(R.drawable.icon_person, personView);
        AppComponents.getImageLoader().display(R.drawable.icon_close_yellow, backButton);
    }

    //初始化阅读分页
    private void initPager() {
        // Only read mode (2) builds its pages in hear mode. The adapter also takes the loader, the
        // book version and the level.
        boolean hearMode = readingMode == 2;
        pagerAdapter = new PictureBookPagerAdapter(getSupportFragmentManager(),
                productManager.getLoader(), product.getBook().isNewVersion(), product.getBook().getLevel(),
                hearMode);
        // Keeps two pages on each side of the current page alive, so nearby fragments keep their
        // state while the reader turns pages.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        // Page turns are slowed by doubling the scroll duration factor and setting a custom
        // duration of 1000.
        viewPager.setScrollDurationFactor(2);
        viewPager.setCustomizeScrollDuration(1000);
    }

    private void fetchShareUrl() {
        // Asks for share status type 1 in read mode and 2 in listen mode.
        ShareStatusApi.fetchShareStatus(isReadMode() ? 1 : 2, new ShareStatusApi.ShareStatusCallback() {
            @Override
            public void onShareStatus(int status, String url) {
                shareUrl = url;
                if (1 == status && !TextUtils.isEmpty(shareUrl)) {
                    shareUrlLoaded = true;
                }
            }
        });
    }

    private void initSwingAnimation() {
        swingAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_swing_infinite);
        swingAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    private void setTitleText(String text) {
        // A null or empty title clears the text and skips the line-count check.
        if (null == text || text.length() == 0) {
            titleView.setText("");
            return;
        }

        titleView.setText(text);
        // Posted so it runs after layout, when getLineCount reflects the wrapped text. A title
        // that wraps onto two lines is shrunk to 18sp.
        titleView.post(new Runnable() {
            @Override
            public void run() {
                if (titleView.getLineCount() > 1) {
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the pager listener and stops any audio player. It then resets the shared
        // ReadingStateManager singleton so the next reader starts fresh.
        viewPager.removeOnPageChangeListener(this);
        if (shareUrlLoaded) {
            personView.clearAnimation();
        }
        if (null != audioPlayer) {
            audioPlayer.stop();
        }
        ReadingStateManager.getInstance().reset();
        SelfProfileManager.getInstance().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on only while resumed. onPause clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Waits one second before swinging and checks isDestroy, because the activity may be gone
        // when the delayed runnable fires.
        personView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroy()) {
                    startSwing(true);
                }
            }
        }, 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        startSwing(false);
    }

    private void startSwing(boolean beginOrEnd) {
        // Acts only when the pager sits on the adapter's end position. On other pages both
        // starting and stopping do nothing.
        if (isCurrentPageLoaded()) {
            if (beginOrEnd) {
                personView.clearAnimation();
                // A one-shot intro swing plays first. Its end listener then switches to the
                // reusable infinite swingAnimation.
                Animation initAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_swing_infinite_init);
                initAnimation.setInterpolator(new DecelerateInterpolator());
                personView.startAnimation(initAnimation);
                // 起始动画结束后进入循环摆动
                initAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        personView.startAnimation(swingAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });
            } else {
                personView.clearAnimation();
            }
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int i) {
    }

    /**
     * Empty hook. Only the listen-mode branch of the auto-play click calls it.
     */
    public void onAutoPlayChanged(boolean autoPlay) {
    }

    /**
     * 结束阅读播放
     */
    public abstract void onExit();

    /**
     * 用户点击引导页确认按钮
     */
    protected abstract void onGuideConfirmed();

    @Override
    public void onBackPressed() {
        // Each step consumes the press in turn: the base handler, then an open dictionary dialog,
        // then an achievement alert. The leave confirmation appears only when none of them handled
        // it.
        if (super.handleBackPress()) {
            return;
        }

        if (DictionaryQueryResultDlg.dismissIfShowing(ReadingPagesBaseActivity.this)) {
            return;
        }

        if (AchieveGetAlert.removeAlert(ReadingPagesBaseActivity.this)) {
            return;
        }

        SDAlertDlg.show(
                getString(R.string.read_leave_confirm),
                this,
                new SDAlertDlg.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean confirm) {
                        // Leaves only on confirm. Cancelling keeps the reader on the current page.
                        if (confirm) {
                            onExit();
                        }
                    }
                })
                .setConfirmText(getString(R.string.leave));
    }

    /**
     * The activity finishes before the online-service request completes. The market dialog is then
     * shown with a 500 delay, but only when onResult asked for it; failures are ignored.
     */
    protected void exitPages() {
        // Exit analytics go first, since trackExit reads the manager's listen-finished and
        // published state.
        trackExit();
        finish();
        if (marketPending) {
            OnlineServiceApi.fetchOnlineService(new OnlineServiceApi.OnlineServiceCallback() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    showOpenMarketDialog(500, userInfo);
                }

                @Override
                public void onFail(String reason) {

                }
            });
        }
    }

    private void trackExit() {
        // Listen mode reports whether the whole book was heard. Read mode reports only an exit
        // without publishing.
        if (isListenMode()) {
            if (productManager.isListenFinished()) {
                ShareReport.reportEvent(this, "Book_Read", "全部听完退出");
            } else {
                ShareReport.reportEvent(this, "Book_Read", "未听完退出");
            }
        }

        if (isReadMode() && !productManager.isPublished()) {
            ShareReport.reportEvent(this, "Book_Record", "未发布退出");
        }
    }

    public void shareToWeChat(String title) {
        // Both WeChat targets first check that WeChat is installed and otherwise show a toast.
        // This activity is passed as the share listener.
        WXShareDlg.show(this, title, new WXShareDlg.ShareClickListener() {
            @Override
            public void onFriendsShare() {
                if (isReadMode()) {
                    ShareReport.reportEvent(ReadingPagesBaseActivity.this, "Share_Event", "录完分享微信好友");
                }
                if (WeChatHelper.isWeChatInstalled(ReadingPagesBaseActivity.this)) {
                    shareReading(ShareConfig.SharePlatform.kWeiXin, ReadingPagesBaseActivity.this);
                } else {
                    ToastUtil.show(R.string.wx_not_install);
                }
            }

            @Override
            public void onCircleShare() {
                if (isReadMode()) {
                    ShareReport.reportEvent(ReadingPagesBaseActivity.this, "Share_Event", "录完分享朋友圈");
                }
                if (WeChatHelper.isWeChatInstalled(ReadingPagesBaseActivity.this)) {
                    shareReading(ShareConfig.SharePlatform.kWeiXinCircle, ReadingPagesBaseActivity.this);
                } else {
                    ToastUtil.show(R.string.wx_not_install);
                }

            }
        });
    }

    protected void shareReading(ShareConfig.SharePlatform sharePlatform,
                                ShareHelper.ShareListener listener) {
        // Without learn statistics there is no day count for the title, so nothing is shared.
        if (null == shareInfo) {
            return;
        }
        ShareBuilder shareBuilder = new ShareBuilder(this);
        String earnTips = this.getString(R.string.share_circle_tip);
        String content;
        String title;
        if (isListenMode()) {
            // The VIP title needs both SelfProfileManager and the app VIP info to report VIP. It
            // adds the nickname before the difficulty letter and title.
            if (SelfProfileManager.getInstance().isVip() && AppComponents
                    .getVipInfo().isVip()) {
                title = getString(R.string.share_title_listen_mode_vip, shareInfo.getDayCount(),
                        AppComponents.getAccountManager().getNickName(), product.getBook().getDifficultyLetter(),
                        product.getBook().getTitle());
            } else {
                title = getString(R.string.share_title_listen_mode, shareInfo.getDayCount(),
                        product.getBook().getDifficultyLetter(), product.getBook().getTitle());
            }
        } else {
            // Read mode also needs a positive rank for the VIP title. For example, a VIP user with
            // rank 0 gets the plain title with day count, publish count and book title.
            boolean hasRank = product.getRank() > 0;
            if (SelfProfileManager.getInstance().isVip() && hasRank && AppComponents
                    .getVipInfo().isVip()) {
                title = getString(R.string.share_title_read_mode_vip, shareInfo.getDayCount(),
                        AppComponents.getAccountManager().getNickName(), product.getBook().getTitle(),
                        product.getScore());
            } else {
                title = getString(R.string.share_title_read_mode, shareInfo.getDayCount(),
                        shareInfo.getPublishCount(), product.getBook().getTitle());
            }
        }

        // The VIP share text is used only in listen mode. Read mode always uses the plain
        // picture-book content.
        if (isListenMode()) {
            if (SelfProfileManager.getInstance().isVip() && AppComponents
                    .getVipInfo().isVip()) {
                content = getString(R.string.share_content_picture_book_vip);
            } else {
                content = getString(R.string.share_content_picture_book);
            }
        } else {
            content = getString(R.string.share_content_picture_book);
        }

        ShareHelper.ShareListener shareListener;
        // A null listener falls back to this activity's onShareReturn and onShareClick.
        if (null == listener) {
            shareListener = this;
        } else {
            shareListener = listener;
        }

        // Mode 1 passes true as the fourth shareProduct argument, and modes 0 and 2 pass false.
        // The other options are the same.
        if (readingMode == 1) {
            cn.obvalia.talk.ui.utils.share.ShareHelper
                    .shareProduct(shareBuilder, earnTips, product, true, false, title,
                            content, shareListener, this, sharePlatform);
        } else {
            cn.obvalia.talk.ui.utils.share.ShareHelper
                    .shareProduct(shareBuilder, earnTips, product, false, false, title,
                            content, shareListener, this, sharePlatform);
        }
    }

    private void showGuide() {
        // The stub is inflated only when shouldShowGuide returns false. Trace: the first entry
        // clears the first-enter flag and returns true, so nothing shows. The second entry returns
        // the stored flag, false, so the guide shows and markGuideShown stores true. Later entries
        // return true and show nothing.
        boolean showGuide = shouldShowGuide();
        if (!showGuide) {
            markGuideShown();
            ViewStub viewStub = (ViewStub) findViewById(R.id.vsGuide);
            viewStub.inflate();
            guideRoot = findViewById(R.id.vgGuideRoot);
            guideImage = (ImageView) findViewById(R.id.imvGuide);
            // Returning true swallows every touch, so the pager under the guide cannot be swiped
            // while the guide is visible.
            guideRoot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    // Hides the guide and drops its bitmap to free memory before handing control
                    // to the subclass.
                    guideRoot.setVisibility(View.GONE);
                    guideImage.setImageBitmap(null);
                    onGuideConfirmed();
                }
            });

            guideImage.setImageBitmap(
                    AppComponents.getImageLoader().loadBitmap(this, R.drawable.interperter_guide));
        }
    }

    private boolean shouldShowGuide() {
        // Has a side effect: the first call ever also writes the first-enter flag to false, so
        // later calls fall through to the guide flag.
        if (AppComponents.getPrefs().getBoolean("first_enter_reading_pages", true)) {
            AppComponents.getPrefs().edit().putBoolean("first_enter_reading_pages", false).apply();
            return true;
        }

        return AppComponents.getPrefs().getBoolean("has_show_interprete_guide", false);
    }

    private void markGuideShown() {
        AppComponents.getPrefs().edit().putBoolean("has_show_interprete_guide", true).apply();
    }

    @Override
    public void onFirstPageLoaded() {
        // Closes the dialog that initData opened for a valid mode.
        LoadingDialog.dismiss(this);
        // The product must be set here, before initPager and the title lookup read its book.
        product = productManager.getCurrentProduct();

        productId = product.getProductId();

        // When the loader has not finished, the adapter will need a refresh later, and
        // onProfileChanged performs it.
        pendingRefresh = !productManager.isLoadFinished();

        initPager();
        setTitleText(product.getBook().getTitle());

        showGuide();
        if (null != product.getBook()) {
            // Both keys end with the user id, so each account keeps its own last level and
            // difficulty.
            AppComponents.getPrefs().edit()
                    .putInt("last_read_listen_level" + AppComponents.getAccountManager().getUserId(),
                            product.getBook().getLevel())
                    .apply();
            AppComponents.getPrefs().edit().putInt(
                    "last_read_listen_difficulty" + AppComponents.getAccountManager().getUserId(),
                    product.getBook().getDifficulty()).apply();
        }
    }

    protected void setShareInfo(LearnStatistics statistics) {
        shareInfo = statistics;
    }

    protected boolean isCurrentPageLoaded() {
        // True only when an adapter exists and the current item is its end position. startSwing,
        // canShowGuide, showNextPage and updateControls all use it as the end-page test.
        return null != pagerAdapter
                && pagerAdapter.isEndPosition(viewPager.getCurrentItem());
    }

    /**
     * Requires pagerAdapter, so it may only be called after onFirstPageLoaded.
     */
    protected boolean isNextPageLoaded() {
        return pagerAdapter
                .isEndPosition(viewPager.getCurrentItem() + 1);
    }

    protected boolean isScrolling() {
        return scrolling;
    }

    protected boolean isDictionaryShowing() {
        return this.dictionaryShowing;
    }

    protected boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * Loading has completed, so the adapter is told its data changed. This is skipped when no
     * adapter exists yet.
     */
    @Override
    public void onFinished() {
        if (null != pagerAdapter) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onError(String msg) {
        // Also closes the loading dialog, so a failed load does not leave the spinner up.
        LoadingDialog.dismiss(this);
        ToastUtil.show(msg);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // State 1 is a drag start and state 0 is idle. Settling (2) changes nothing, and a page
        // change from setCurrentItem without a drag leaves lastPage at -1, so no turn is reported.
        if (state == 1) {
            // 开始拖动
            lastPage = viewPager.getCurrentItem();
            scrolling = true;
        } else if (state == 0) {
            // 滑动停止
            trackPageTurn();
            scrolling = false;
        }
    }

    private void trackPageTurn() {
        // Compares the landing page with the page where the drag began. For example, 3 to 4
        // reports a forward turn, 4 to 3 a backward one, and 3 back to 3 nothing.
        if (lastPage != -1) {
            if (viewPager.getCurrentItem() > lastPage) {
                if (isListenMode()) {
                    ShareReport.reportEvent(this, "Book_Read", "向后翻页");
                } else if (isReadMode()) {
                    ShareReport.reportEvent(this, "Book_Record", "向后翻页");
                }
            } else if (viewPager.getCurrentItem() < lastPage) {
                if (isListenMode()) {
                    ShareReport.reportEvent(this, "Book_Read", "向前翻页");
                } else if (isReadMode()) {
                    ShareReport.reportEvent(this, "Book_Record", "向前翻页");
                }
            }
            // Reset so a later idle state without a new drag reports nothing.
            lastPage = -1;
        }
    }

    /**
     * Needs a current page, a guide that is not on screen, and a position other than the end page.
     */
    protected boolean canShowGuide() {
        if (getCurrentPage() == null) {
            return false;
        }
        if (null != guideRoot && guideRoot.getVisibility() != View.GONE) {
            return false;
        }
        return !isCurrentPageLoaded();
    }

    protected boolean maybeShowVipGuide() {
        // Shows the VIP dialog on a locked page unless a drag is in progress. The true result lets
        // callers stop their own page handling.
        if (productManager.isVipLocked(viewPager.getCurrentItem()) && !scrolling) {
            ReadingVipGuideDlg.show(this, this);
            return true;
        }
        return false;
    }

    public void showNextPage() {
        // Advances by one page unless already on the end position, so it never pages past the end
        // page.
        if (!isCurrentPageLoaded()) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    }

    protected void updateControls(boolean animate) {
        int currentItem = viewPager.getCurrentItem();
        boolean isEnd = isCurrentPageLoaded();
        // On the end page while loading continues, every root child except the guide stub is
        // hidden and only the pager stays. The guide overlay is hidden both through the field and
        // through a fresh lookup, since the field stays null if this activity never inflated it.
        if (isEnd && !productManager.isLoadFinished()) {
            // 只保留分页内容，隐藏其他控件
            for (int i = 0; i < mRootView.getChildCount(); i++) {
                View child = mRootView.getChildAt(i);
                if (child.getId() != R.id.vsGuide) {
                    if (child.getId() != R.id.viewPager) {
                        setViewVisible(child, false, animate);
                    } else {
                        setViewVisible(child, true, animate);
                    }
                }
            }
            if (null != guideRoot) {
                guideRoot.setVisibility(View.GONE);
            }
            View guideView = mRootView.findViewById(R.id.vgGuideRoot);
            if (null != guideView) {
                guideView.setVisibility(View.GONE);
            }
        } else if (isCurrentPageLoaded() && productManager.isLoadFinished()) {
            setViewVisible(pageCountView, false, animate);
            setViewVisible(autoPlayButton, false, animate);
            setViewVisible(titleView, false, animate);
            setViewVisible(backButton, true, animate);
            if (shareUrlLoaded) {
                setViewVisible(pictureBookCourseView, true, animate);
                personView.startAnimation(swingAnimation);
            }
        } else {
            // Regular pages need a loaded BookPage. Without one the controls are left as they are.
            if (getCurrentPage() == null) {
                return;
            }
            setViewVisible(autoPlayButton, true, animate);
            setViewVisible(titleView, true, animate);
            setViewVisible(backButton, true, animate);
            productManager.getPage(currentItem);
            if (shareUrlLoaded) {
                setViewVisible(pictureBookCourseView, false, animate);
                personView.clearAnimation();
            }
            BookInfo bookInfo = productManager.getLoader().getBookInfo();
            int pageCount;
            if (bookInfo == null) {
                pageCount = 0;
            } else {
                pageCount = bookInfo.getPageCount();
            }
            // Falls back to the adapter count minus the end page. For example, 13 adapter items
            // and no book page count give 12, so item 4 shows "5/12".
            if (pageCount <= 0) {
                pageCount = pagerAdapter.getCount() - 1;
            }
            pageCountView.setText(String.format("%d/%d", currentItem + 1, pageCount));
            // A zero count hides the counter instead of showing "n/0".
            setViewVisible(pageCountView, pageCount > 0, animate);
        }
    }

    protected void refreshPage(int position) {
        // The end position holds no ReadControllerFragment, so there is nothing to refresh.
        if (pagerAdapter.isEndPosition(position)) {
            return;
        }
        android.support.v4.app.Fragment fragment = pagerAdapter.getFragment(viewPager, position);
        // Only ReadControllerFragment pages are reset. Any other fragment, or none, is left alone.
        if (fragment != null && fragment instanceof ReadControllerFragment) {
            ((ReadControllerFragment) fragment).onRecordReset();
        }
    }

    protected void refreshLastPage() {
        if (null == pagerAdapter) {
            return;
        }
        int count = pagerAdapter.getCount();
        // The last adapter position is treated as the end page. It is reloaded only if that
        // fragment is a PictureBookEndPageFragment.
        android.support.v4.app.Fragment fragment = pagerAdapter.getFragment(viewPager, count - 1);
        if (fragment != null && fragment instanceof PictureBookEndPageFragment) {
            ((PictureBookEndPageFragment) fragment).reload();
        }
    }

    protected BookPage getCurrentPage() {
        // May return null when the manager has no page for the item, which canShowGuide and
        // updateControls check for.
        int currentItem = viewPager.getCurrentItem();
        return productManager.getPage(currentItem);
    }

    protected void startPageAudio(boolean auto) {
        // The end page has no reader, so no audio starts there.
        if (pagerAdapter.isEndPosition(viewPager.getCurrentItem())) {
            return;
        }
        android.support.v4.app.Fragment fragment = pagerAdapter.getFragment(viewPager, viewPager.getCurrentItem());
        // Skipped after destruction so no player is created for, or handed to, a fragment of a
        // dead activity.
        if (fragment != null && fragment instanceof ReadControllerFragment && !isDestroy()) {
            if (null == audioPlayer) {
                audioPlayer = new LyricHighlighter();
            }
            ((ReadControllerFragment) fragment).onRecordResult(audioPlayer, auto);
        }
    }

    protected void setViewVisible(final View view, boolean visible, boolean animate) {
        // Any fade still running is cancelled and alpha reset to 1. Cancelling skips the end
        // action, so an interrupted fade-out leaves the view VISIBLE.
        ViewPropertyAnimatorCompat running = pageAnimators.get(view);
        if (null != running) {
            running.cancel();
            ViewCompat.setAlpha(view, 1.0f);
            pageAnimators.remove(view);
        }
        // Without animation the visibility changes at once. Hidden views become INVISIBLE, not
        // GONE, so they keep their layout space.
        if (!animate) {
            ViewCompat.setAlpha(view, 1.0f);
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            return;
        }
        // && binds before ||, so this returns when the view is already in the requested state. For
        // example, an interrupted fade-out followed by a fade-in request finds the view VISIBLE
        // and returns.
        if (visible && view.getVisibility() == View.VISIBLE || !visible && view.getVisibility() == View.INVISIBLE) {
            return;
        }
        if (visible) {
            // Starts from full transparency, then fades in over 300 ms.
            ViewCompat.setAlpha(view, 0.0f);
            view.setVisibility(View.VISIBLE);
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(view).setDuration(300).alpha(1.0f);
            pageAnimators.put(view, animator);
            animator.withEndAction(new Runnable() {
                @Override
                public void run() {
                    pageAnimators.remove(view);
                }
            });
            animator.start();
        } else {
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(view).setDuration(300).alpha(0.0f);
            pageAnimators.put(view, animator);
            animator.withEndAction(new Runnable() {
                @Override
                public void run() {
                    // The view turns INVISIBLE only after the 300 ms fade-out ends normally.
                    view.setVisibility(View.INVISIBLE);
                    pageAnimators.remove(view);
                }
            });
            animator.start();
        }
    }

    @Override
    public void onDelta(int delta) {
        // Shows rewards at once while the activity is not stopped. Otherwise the delta is kept for
        // onStart; a zero delta stores 0, which onStart ignores.
        if (!isStoped()) {
            AchievementManager.getInstance().showPendingRewards(this);
        } else {
            pendingAchieveCheck = delta;
        }
    }

    @Override
    public void onResult(boolean showMarket, boolean flag) {
        // Only showMarket is used. exitPages reads it when the reader leaves.
        marketPending = showMarket;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Replays a reward check that arrived while stopped, then clears it so it runs once.
        if (pendingAchieveCheck != 0) {
            AchievementManager.getInstance().showPendingRewards(this);
            pendingAchieveCheck = 0;
        }
    }

    @Override
    public void onShareReturn(boolean finish, ShareConfig.SharePlatform platform) {
        // Reports the share to the server with the platform code only when the share completed,
        // and then logs success for the current mode.
        if (finish) {
            ProductManager.reportShare(productManager.getLoader().getProductInfo(),
                    ShareType.toPlatformCode(platform));
            if (isListenMode()) {
                ShareReport.reportEvent(ReadingPagesBaseActivity.this, "Share_Event", "听完直接分享成功");
                ShareReport.reportShareSuccess(platform, "Book_Read");
            } else if (isReadMode()) {
                ShareReport.reportEvent(ReadingPagesBaseActivity.this, "Share_Event", "录完直接分享成功");
                ShareReport.reportShareSuccess(platform, "Book_Record");
            }
        }
    }

    @Override
    public void onShareClick(ShareConfig.SharePlatform platform) {
        // Logs the share click under the current mode. Mode 0 and 1 go to Book_Read and mode 2 to
        // Book_Record.
        if (isListenMode()) {
            ShareReport.reportEvent(ReadingPagesBaseActivity.this, "Share_Event", "听完直接分享");
            ShareReport.reportShareClick(platform, "Book_Read");
        } else if (isReadMode()) {
            ShareReport.reportEvent(ReadingPagesBaseActivity.this, "Share_Event", "录完直接去分享");
            ShareReport.reportShareClick(platform, "Book_Record");
        }
    }

    @Override
    public void onEventMainThread(EnumValue event) {

        // The base class handles the event first, then this method reacts to product-share,
        // PalFish share and dictionary events.
        super.onEventMainThread(event);
        Enum type = event.getType();
        if (event.getType() == ProductManager.ProductEvent.ProductShare) {
            //分享回调
            AchievementManager.getInstance().fetchExp(this);
        } else if (type == PalFishShareActivity.ShareEvent.ShareSuccess) {
            if (isListenMode()) {
                ShareReport.reportEvent(this, "Share_Event", "听完直接分享成功");
                ShareReport.reportEvent(this, "Share_Event", "听完直接分享成功-站内");
                ShareReport.reportPalFishShareSuccess("Book_Read");
            } else if (isReadMode()) {
                ShareReport.reportEvent(this, "Share_Event", "录完直接分享成功");
                ShareReport.reportEvent(this, "Share_Event", "录完直接分享成功-站内");
                ShareReport.reportPalFishShareSuccess("Book_Record");
            }
        } else if (type == DictionaryEvent.KEventDismissDictionaryDlg) {
            dictionaryShowing = false;
        } else if (type == DictionaryEvent.KEventShowDictionaryDlg) {
            if (isListenMode()) {
                ShareReport.reportEvent(this, "Book_Read", "翻译功能使用");
            }

            if (isReadMode()) {
                ShareReport.reportEvent(this, "Book_Record", "翻译功能使用");
            }
            // Paired with the dismiss event above. The flag is what isDictionaryShowing returns.
            dictionaryShowing = true;
        }
    }

    @Override
    public void onProfileChanged() {
        if (null == pagerAdapter) {
            return;
        }
        // Refreshes only once, after loading has finished and only if the first page arrived
        // early. Profile changes at other times do nothing here.
        if (pendingRefresh && productManager.isLoadFinished()) {
            pendingRefresh = false;
            pagerAdapter.notifyDataSetChanged();

            // Posted so the controls update after the adapter change has been applied.
            mRootView.post(new Runnable() {
                @Override
                public void run() {
                    updateControls(true);
                }
            });
        }
    }

    @Override
    public boolean isReadMode() {
        return readingMode == 2;
    }

    private boolean isListenMode() {
        return readingMode == 1 || readingMode == 0;
    }

    @Override
    public void onDismiss() {
        // Reports the PalFish share click under the current mode.
        if (isListenMode()) {
            ShareReport.reportEvent(this, "Share_Event", "听完直接分享");
            ShareReport.reportPalFishShareClick("Book_Read");
        } else if (isReadMode()) {
            ShareReport.reportEvent(this, "Share_Event", "录完直接去分享");
            ShareReport.reportPalFishShareClick("Book_Record");
        }
    }

    private boolean loadAutoPlay() {
        // Each mode keeps its own auto-play preference, and both default to false.
        if (isReadMode()) {
            return AppComponents.getPrefs().getBoolean("read_auto_play", false);
        } else {
            return AppComponents.getPrefs().getBoolean("listen_auto_play", false);
        }
    }

    private void saveAutoPlay(boolean autoPlay) {
        if (isReadMode()) {
            AppComponents.getPrefs().edit().putBoolean("read_auto_play", autoPlay).apply();
        } else {
            AppComponents.getPrefs().edit().putBoolean("listen_auto_play", autoPlay).apply();
        }
    }

    @Override
    public ProductInfo getScoreData() {
        // Null until onFirstPageLoaded sets the product.
        return product;
    }

    @Override
    public LearnStatistics getStudyRecord() {
        return shareInfo;
    }

    @Override
    public UserInfo getUserInfo() {
        // Returns the author of the manager's official product.
        return productManager.getOfficialProduct().getAuthor();
    }

    public boolean isTrialMode() {
        return isTrial;
    }

    @Override
    public String getRoute() {
        return productManager.getRoute();
    }

    @Override
    public boolean isVip() {
        return productManager.isBookFinished();
    }

    @Override
    public EvaluationResult getRecordEvaluation(long id) {
        // Only pages before the page count are searched. It returns null when the count is
        // 0 or no page id matches.
        int pageCount = productManager.getPageCount();
        for (int i = 0; i < pageCount; ++i) {
            BookPage page = productManager.getPage(i);
            // The first page with a matching id wins, so any later page with the same id is never
            // consulted.
            if (page.getPageId() == id) {
                return page.getRecordEvaluation();
            }
        }
        return null;
    }

    @Override
    public EvaluationResult getTeacherEvaluation(long id) {
        // Same search range as getRecordEvaluation, but returns the teacher evaluation instead of the
        // record evaluation.
        final int pageCount = productManager.getPageCount();
        for (int i = 0; i < pageCount; ++i) {
            BookPage page = productManager.getPage(i);
            if (page.getPageId() == id) {
                return page.getTeacherEvaluation();
            }
        }
        return null;
    }

    @Override
    public BookInfo getCurrentBook() {
        return productManager.getLoader().getBookInfo();
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onCancel() {
        // Cancelling the trial-over prompt leaves the reader on the free page; nothing past it opens.
    }
}
