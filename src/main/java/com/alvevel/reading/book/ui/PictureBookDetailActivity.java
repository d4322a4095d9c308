/*
 * Shows the detail screen for one picture book whose id comes from the launch intent. initViews
 * requests the detail, and onBookDetailLoaded fills the cover, level, play count, explain entry,
 * breakthrough button, collect button, VIP banner and ranking tabs. The first successful load
 * builds the one-time parts and sets dataLoaded. Later loads are started from onResume when
 * needReload was set, either after opening the breakthrough route or after a successful membership
 * result, and they refresh only the breakthrough and VIP parts. Bus events in onEventMainThread
 * keep play count, read, published and collect state current. Unlock, share and achievement
 * results return through the callback interfaces the activity implements.
 */
package com.alvevel.reading.book.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.HtmlTextUtils;
import cn.cydevex.ui.widget.StickyNavLayout;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.my.account.InputPhoneNumberActivity;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.book.ShareType;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.book.data.LockType;
import com.alvevel.reading.book.data.PictureBookApi;
import com.alvevel.reading.explain.model.ExplainUnlocker;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductManager;
import com.alvevel.reading.product.ui.pages.ReadingPagesBaseActivity;
import com.alvevel.reading.productaudioplay.model.PlaylistApi;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.alvevel.reading.util.ActivityUtils;
import com.alvevel.reading.vip.ui.VipProfileActivity;
import com.alvevel.ui.widgets.hint.HintAttrBuilder;
import com.alvevel.ui.widgets.hint.HintTextView;
import com.alvevel.ui.widgets.hint.LeftMultiStyleAdapter;

/**
 * The activity is its own listener for detail loading, explain unlocking, sharing and achievement
 * deltas, so every result arrives as a method call on this instance and can touch its views
 * directly.
 */
public class PictureBookDetailActivity extends BaseActivity implements ShareHelper.ShareListener, AchievementManager.DeltaListener, PictureBookApi.BookDetailCallback, PictureBookApi.UnlockCallback {
    /**
     * Extra key read in initData; startDetail writes the same "bookid" literal, so both must stay
     * equal or the id falls back to 0.
     */
    private static final String PARAM_BOOK_ID = "bookid";
    /**
     * Cover size of 143 dp converted to pixels once, using the application context, and handed to
     * BookView in initViews; at density 2.0 this is 286 px.
     */
    private final int bookSize = DisplayUtil.dpToPx(143.f, TalkApplication.getInstance());
    /**
     * Set in onDelta when experience changes while the activity is stopped, and consumed in
     * onStart so the reward popup appears once the screen is visible again.
     */
    private boolean achievementPending;
    /**
     * Stays 0 when the intent lacks the extra; the detail fetch is still issued with that id.
     */
    private long bookId = 0L;
    /**
     * Copied from the book's featured flag on the first load; it decides between two and three
     * tabs and shifts the index of the latest tab from 1 to 2.
     */
    private boolean hasScoreRank;
    /**
     * Set before leaving for the breakthrough route and on a successful membership result;
     * onResume re-fetches the detail once and clears it.
     */
    private boolean needReload;

    private BookView bookView;
    private StickyNavLayout stickyNavLayout;
    private ViewPagerFixed viewPager;
    private View readProductLayout;
    private View listenProductLayout;
    private LinearLayout listenExplainLayout;
    private View placeHolderView;
    private ImageButton listenProductButton;
    private ImageButton listenExplainButton;
    private ImageButton readProductButton;
    private TextView explainerText;
    private TextView difficultyText;
    private TextView playCountText;
    private SimpleViewPagerIndicator tabIndicator;
    private FragmentPagerAdapter pagerAdapter;
    private TextView breakthroughButton;
    private View breakthroughArea;

    private HintTextView boxHint;

    private View vipAction;
    private TextView vipPrompt;
    private ImageView bottomVipImage;
    private String vipPromptText;

    /**
     * Null until the first detail load; click handlers and most event handlers rely on it.
     */
    private ProductInfo product;
    /**
     * Explain version of the book; a product id of 0 means there is none.
     */
    private ProductInfo explainProduct;
    /**
     * Parallel to tabFragments: both arrays are built together in setupTabs with the same length,
     * which the adapter's count relies on.
     */
    private String[] tabTitles;
    private Fragment[] tabFragments;
    /**
     * Guards the one-time setup in onBookDetailLoaded so reloads do not rebuild tabs or reset the
     * stored products.
     */
    private boolean dataLoaded;

    /**
     * Resolves an Activity from any Context and returns silently when none is found; otherwise
     * hands the Router a path such as /picturebook/detail/42 built from the id.
     */
    public static void startDetailFromContext(Context context, long bookId) {
        Activity activity = ActivityUtils.getActivity(context);
        if (activity == null) {
            return;
        }

        Router.getInstance().open(activity, String.format("/picturebook/detail/%d", bookId));
    }

    /**
     * Reports the page-entry event and starts this activity directly; with SINGLE_TOP an instance
     * already at the top of the task is reused instead of a new one being stacked.
     */
    public static void startDetail(Activity context, long id) {
        ShareReport.reportEvent(context, "Picbook_Page", "页面进入");
        Intent intent = new Intent(context, PictureBookDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("bookid", id);
        context.startActivity(intent);
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_read_book_detail;
    }

    /**
     * Returns true in every case; a missing extra yields id 0 rather than a failure.
     */
    @Override
    protected boolean initData() {
        Intent intent = this.getIntent();
        bookId = intent.getLongExtra(PARAM_BOOK_ID, 0);
        return true;
    }

    @Override
    protected void getViews() {
        bookView = (BookView) this.findViewById(R.id.bookView);
        difficultyText = (TextView) findViewById(R.id.tvBookDifficulty);
        playCountText = (TextView) findViewById(R.id.tvProductPlayCount);
        listenProductButton = (ImageButton) findViewById(R.id.ibListenProduct);
        listenExplainButton = (ImageButton) findViewById(R.id.ibListenExplain);
        tabIndicator = (SimpleViewPagerIndicator) findViewById(R.id.id_stickynavlayout_indicator);
        viewPager = (ViewPagerFixed) findViewById(R.id.id_stickynavlayout_viewpager);
        stickyNavLayout = (StickyNavLayout) findViewById(R.id.stickLayout);
        explainerText = (TextView) findViewById(R.id.tvExplainer);
        placeHolderView = findViewById(R.id.viewPlaceHolder);
        listenExplainLayout = (LinearLayout) findViewById(R.id.vgListenExplain);
        listenProductLayout = findViewById(R.id.vgListenProduct);
        readProductLayout = findViewById(R.id.vgReadProduct);
        readProductButton = (ImageButton) findViewById(R.id.ibReadProduct);
        breakthroughArea = findViewById(R.id.vgButton);
        breakthroughButton = (TextView) findViewById(R.id.tvButton);
        boxHint = (HintTextView) findViewById(R.id.tvBoxHint);

        vipAction = findViewById(R.id.vgVipAction);
        vipPrompt = (TextView) findViewById(R.id.tvVipPrompt);
        bottomVipImage = (ImageView) findViewById(R.id.imvBottomVip);
    }

    @Override
    protected void onNavBarRightViewClick() {
        if (product != null && product.getBook() != null) {
            ShareBuilder shareBuilder = new ShareBuilder(this);
            String circleTip = getString(R.string.share_circle_tip);
            String title = getString(R.string.share_title_picture_book_detail, product.getBook().getTitle());
            String content = getString(R.string.share_content_picture_book);
            cn.obvalia.talk.ui.utils.share.ShareHelper.sharePictureBook(shareBuilder, circleTip, product.getBook(), title, content, this);
        }
    }

    /**
     * Picks one of three icons, with the locked state taking precedence over the read state. It
     * dereferences explainProduct and its book, so it may only run after the first load.
     */
    private void updateExplainButton() {
        if (explainProduct.getBook().isLocked()) {
            listenExplainButton.setImageResource(R.drawable.icon_explain_lock);
        } else if (explainProduct.getBook().isReadExplain()) {
            listenExplainButton.setImageResource(R.drawable.icon_explain_read);
        } else {
            listenExplainButton.setImageResource(R.drawable.icon_explain);
        }
    }

    /**
     * Hiding the hint bubble first keeps a reload from leaving a stale bubble. Outcomes: not a
     * breakthrough book hides the area; finished shows the green success button; unfinished with
     * the box already opened shows the orange button with the normal icon; unfinished with the box
     * unopened shows the orange button, the not-passed icon and the award bubble.
     */
    private void updateBreakthrough(BookInfo bookInfo) {
        boxHint.setVisibility(View.GONE);
        if (bookInfo.isBreakthrough()) {
            breakthroughArea.setVisibility(View.VISIBLE);
            if (bookInfo.isFinishBreakthrough()) {
                breakthroughButton.setText(R.string.read_product_header_pass_game_succ);
                breakthroughButton.setBackgroundResource(R.drawable.selector_green_round);
                breakthroughButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_break_through, 0, 0, 0);
            } else {
                breakthroughButton.setText(R.string.read_product_header_pass_game);
                breakthroughButton.setBackgroundResource(R.drawable.selector_orange_round);
                if (bookInfo.isOpenBox()) {
                    breakthroughButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_break_through, 0, 0, 0);
                } else {
                    // Styles boxHint as a bubble with its pointer at 70% of the width, offset 8
                    // dp, with white 14 sp text on a red background rounded by 14 dp.
                    new HintAttrBuilder(this)
                            .setStyleAdapter(new LeftMultiStyleAdapter())
                            .setHint(R.drawable.breakthrough_box_hint)
                            .setHintOffset(DisplayUtil.dpToPx(8, this))
                            .setHintLocation(0.7f)
                            .setPadding(14, 4)
                            .setText(getString(R.string.pass_game_award_hint))
                            .setTextSize(14)
                            .setTextColor(Color.WHITE)
                            .setBg(android.support.v4.content.ContextCompat.getColor(this, R.color.red_bg_2), DisplayUtil.dpToPx(14, this))
                            .build(boxHint);
                    boxHint.setVisibility(View.VISIBLE);
                    breakthroughButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_not_break_through, 0, 0, 0);
                }
            }
        } else {
            breakthroughArea.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (vipPrompt != null) {
            updateVipAction();
        }
    }

    /**
     * Shows the banner only when the VIP entry is enabled, a prompt text exists and the screen is
     * wider than 380 dp. For example, 1080 px at density 3 gives 360 dp and hides it, while
     * density 2.625 gives about 411 dp and shows it. Visibility changes only on transitions, each
     * followed by refreshLayout so the sticky layout re-measures its header. Text, image and click
     * listener are applied only on the hidden-to-visible transition.
     */
    private void updateVipAction() {
        if (vipAction == null) {
            return;
        }
        if (AppComponents.getVipInfo().isVipEntryEnabled() && !TextUtils.isEmpty(vipPromptText) &&
                DisplayUtil.pxToDp(DisplayUtil.getScreenWidth(this), this) > 380) {
            if (vipAction.getVisibility() == View.GONE) {
                vipAction.setVisibility(View.VISIBLE);
                stickyNavLayout.refreshLayout();
                vipAction.setOnClickListener(new View.OnClickListener() {
                    @AutoClick
                    @Override
                    public void onClick(View v) {
                        ClickTracker.reportClick(v);
                        ShareReport.reportEvent(PictureBookDetailActivity.this, "Piclist_Page", "vip绘本升级vip按钮点击");
                        // Request code 4002 is matched in onActivityResult, where RESULT_OK
                        // schedules a reload.
                        VipProfileActivity.openMembershipCenter(PictureBookDetailActivity.this, 27, 4002);

                    }
                });
                HtmlTextUtils.setHtmlText(vipPrompt, vipPromptText);
                bottomVipImage.setImageBitmap(AppComponents.getImageLoader().getBitmap(this, R.drawable.icon_vip_white_board));
            }
        } else {
            if (vipAction.getVisibility() == View.VISIBLE) {
                vipAction.setVisibility(View.GONE);
                stickyNavLayout.refreshLayout();
            }
        }
    }

    @Override
    public void onBookDetailLoaded(ProductInfo product, ProductInfo explain, String prompt) {
        if (!dataLoaded) {
            this.product = product;
            mNavBar.setLeftText(this.product.getBook().getTitle());
            refreshBookInfo();
            this.explainProduct = explain;
            updateExplain(explain);

            // The same layouts are also revealed on failure; their click handlers return early
            // while product is null.
            listenProductLayout.setVisibility(View.VISIBLE);
            readProductLayout.setVisibility(View.VISIBLE);
            // hasScoreRank must be set before setupTabs, which reads it to choose the tab set.
            this.hasScoreRank = product.getBook().isFeatured();
            setupTabs();

            updateCollectButton();

            dataLoaded = true;
        }
        updateBreakthrough(product.getBook());
        vipPromptText = prompt;
        updateVipAction();
    }

    @Override
    public void onBookDetailFailed(String msg) {
        ToastUtil.show(msg);
        listenProductLayout.setVisibility(View.VISIBLE);
        readProductLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initViews() {
        this.bookView.setBookSize(this.bookSize);

        mNavBar.setRightImageResource(R.drawable.icon_share_right);

        tabIndicator.setIndicatorColor(getResources().getColor(R.color.main_blue));
        tabIndicator.setEnableTabDivider(false);
        tabIndicator.setEnableDivider(true);
        tabIndicator.setEnableMiddleDivider(true);


        breakthroughButton.setText(R.string.read_product_header_pass_game);
        breakthroughArea.setVisibility(View.GONE);

        // First detail request; the result comes back through onBookDetailLoaded or
        // onBookDetailFailed.
        PictureBookApi.fetchBookDetail(bookId, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reload goes through onBookDetailLoaded, where dataLoaded limits it to the
        // breakthrough and VIP refresh.
        if (needReload) {
            PictureBookApi.fetchBookDetail(bookId, this);
            needReload = false;
        }
    }


    /**
     * Called on the first load and on every collect-change event; each call installs a fresh click
     * listener on the nav bar's second right icon. A tap requests the opposite of
     * product.isCollect(). The result listener only swaps the icon, while product's flag is
     * updated by the collect-change event handler.
     */
    private void updateCollectButton() {
        final ImageView collectButton = (ImageView) mNavBar.findViewById(R.id.ivRight2);
        collectButton.setImageResource(product.isCollect() ? R.drawable.icon_collected : R.drawable.icon_collect);
        collectButton.setVisibility(View.VISIBLE);
        final PlaylistApi.CollectResultListener listener = new PlaylistApi.CollectResultListener() {
            @Override
            public void onResult(boolean collect) {
                collectButton.setImageResource(collect ? R.drawable.icon_collected : R.drawable.icon_collect);
            }

            @Override
            public void onFailed(String msg) {
                ToastUtil.show(msg);
            }
        };

        collectButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // The toggle is computed from the stored flag at tap time, so it depends on the
                // event handler having updated product after the previous toggle.
                boolean collect = !product.isCollect();
                PlaylistApi.setProductInPlaylist(product, collect, listener);
            }
        });
    }

    private void setupTabs() {
        // Featured books get three tabs (hot, score rank, latest); others get two (hot, latest).
        // The fragment instances are created once, and the adapter returns these same objects from
        // getItem.
        if (hasScoreRank) {
            tabTitles = new String[3];
            tabTitles[0] = getString(R.string.read_hot_list);
            tabTitles[1] = getString(R.string.read_score_rank_list);
            tabTitles[2] = getString(R.string.read_lastest_list);

            tabFragments = new Fragment[3];
            tabFragments[0] = PictureBookRankFragment.newInstance(bookId);
            tabFragments[1] = PictureBookTopFragment.newInstance(bookId);
            tabFragments[2] = PictureBookListFragment.newInstance(bookId);
        } else {
            tabTitles = new String[2];
            tabTitles[0] = getString(R.string.read_hot_list);
            tabTitles[1] = getString(R.string.read_lastest_list);

            tabFragments = new Fragment[2];
            tabFragments[0] = PictureBookRankFragment.newInstance(bookId);
            tabFragments[1] = PictureBookListFragment.newInstance(bookId);
        }

        tabIndicator.setTitles(tabTitles, 15);

        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return tabTitles.length;
            }

            @Override
            public Fragment getItem(int position) {
                return tabFragments[position];
            }
        };
        // Pages are backed by the fixed arrays, so getCount and getItem stay consistent only while
        // tabTitles and tabFragments are replaced together.
        viewPager.setAdapter(pagerAdapter);

        viewPager.setCurrentItem(0, true);
    }

    /**
     * A product id of 0 hides the explainer name, the placeholder and the explain button group.
     * updateExplainButton still runs afterwards and needs the explain book to be present even in
     * that case.
     */
    private void updateExplain(ProductInfo explain) {
        if (explain.getProductId() == 0) {
            explainerText.setVisibility(View.GONE);
            placeHolderView.setVisibility(View.GONE);
            listenExplainLayout.setVisibility(View.GONE);
        } else {
            ShareReport.reportEvent(this, "Learn_Pic", "讲解按钮-进入页面");
            explainerText.setVisibility(View.VISIBLE);
            placeHolderView.setVisibility(View.VISIBLE);
            listenExplainLayout.setVisibility(View.VISIBLE);
            // Displays the localized label followed by the explainer's name, for example "<label>:
            // <name>".
            explainerText.setText(getResources().getString(R.string.read_product_header_explainer) + ": " + explain.getAuthor().getName());
            explainerText.getPaint().setFakeBoldText(true);
        }

        updateExplainButton();
    }

    private void refreshBookInfo() {
        showBookInfo(product.getBook());
    }

    /**
     * Fills the cover, the VIP badge for VIP books, and "label: value" texts for difficulty and
     * play count. Selected states on the listen and read buttons mirror whether the user has
     * listened to and published this book. The labels come from the application context resources.
     */
    private void showBookInfo(BookInfo bookInfo) {
        bookView.setBookCover(bookInfo.getTinyCoverUrl());
        if (bookInfo.isVip()) {
            bookView.showVipHint();
        }

        String levelPrompt = TalkApplication.getInstance().getApplicationContext().getResources().getString(R.string.read_product_header_level);
        difficultyText.setText(levelPrompt + ": " + bookInfo.getDifficultyInfo().getName());
        difficultyText.getPaint().setFakeBoldText(true);

        String playCountPrompt = TalkApplication.getInstance().getApplicationContext().getResources().getString(R.string.read_product_header_playcount);
        playCountText.setText(playCountPrompt + ": " + bookInfo.getPlayCount());
        playCountText.getPaint().setFakeBoldText(true);

        // These selected states are also set directly by the listen-finish and publish-finish
        // events, without calling this method.
        listenProductButton.setSelected(bookInfo.isRead());
        readProductButton.setSelected(bookInfo.isPublished());
    }

    @Override
    protected void registerListeners() {
        explainerText.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (explainProduct == null) {
                    return;
                }

                ShareReport.reportEvent(PictureBookDetailActivity.this, "Picbook_Page", "点击讲解者名字");
                ReadUserDetailActivity.openRoute(PictureBookDetailActivity.this, explainProduct.getUid());
            }
        });

        bookView.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (product == null || product.getBook() == null) {
                    return;
                }

                ShareReport.reportEvent(PictureBookDetailActivity.this, "Picbook_Page", "点击绘本封面");
                // Tapping the cover opens the same listening pages as the listen button.
                ReadingPagesBaseActivity.openListeningPages(PictureBookDetailActivity.this, product.getBookId(), product.getBook().getScreen());
            }
        });

        listenProductButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (product == null || product.getBook() == null) {
                    return;
                }

                if (AppComponents.getAccountManager().isVisitor()) {
                    ShareReport.reportEvent(PictureBookDetailActivity.this, "Visitor_Version", "绘本详情页点击听绘本");
                } else {
                    ShareReport.reportEvent(PictureBookDetailActivity.this, "Picbook_Page", "点击听绘本");
                }

                ReadingPagesBaseActivity.openListeningPages(PictureBookDetailActivity.this, product.getBookId(), product.getBook().getScreen());
            }
        });

        readProductButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (product == null || product.getBook() == null) {
                    return;
                }

                if (AppComponents.getAccountManager().isVisitor()) {
                    ShareReport.reportEvent(PictureBookDetailActivity.this, "Visitor_Version", "绘本详情页点击录绘本");
                } else {
                    ShareReport.reportEvent(PictureBookDetailActivity.this, "Picbook_Page", "录绘本点击");
                }

                // Visitors are sent to phone registration instead of recording; the analytics
                // branch above uses the same visitor check.
                if (AppComponents.getAccountManager().isVisitor()) {
                    InputPhoneNumberActivity.openRegisterFromContext(PictureBookDetailActivity.this);
                } else {
                    ReadingPagesBaseActivity.openVerticalReading(PictureBookDetailActivity.this, product.getBookId(), product.getBook().getScreen());
                }
            }
        });

        listenExplainButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // A missing lock info also blocks the tap, because both branches below depend on
                // the lock state.
                if (explainProduct == null || explainProduct.getBook() == null || explainProduct.getBook().getLockInfo() == null) {
                    return;
                }

                ShareReport.reportEvent(PictureBookDetailActivity.this, "Learn_Pic", "讲解按钮-点击");
                if (explainProduct.getBook().isLocked()) {
                    ShareReport.reportEvent(PictureBookDetailActivity.this, "Picbook_Page", "解锁讲解版弹出");
                    PictureBookUnLockAlert.show(
                            PictureBookDetailActivity.this,
                            explainProduct.getBook().getTinyCoverUrl(),
                            explainProduct.getPlayCount(),
                            explainProduct.getBook().getLockInfo(),
                            new PictureBookUnLockAlert.UnlockCheckListener() {
                                @Override
                                public void onResult(boolean unlocked) {
                                    // After the alert, a share lock starts share-to-unlock and a
                                    // sign-in lock starts sign-in unlock; other lock types do
                                    // nothing. Both unlock paths report back through
                                    // onUnlockSuccess or onUnlockFailed. A dismissal is only
                                    // reported for share locks.
                                    if (unlocked) {
                                        if (explainProduct.getBook().getLockInfo().getType() == LockType.shareLock.getValue()) {
                                            ShareReport.reportEvent(PictureBookDetailActivity.this, "Picbook_Page", "分享按钮点击");
                                            ExplainUnlocker.shareToUnlock(PictureBookDetailActivity.this, explainProduct, PictureBookDetailActivity.this);
                                        } else if (explainProduct.getBook().getLockInfo().getType() == LockType.signInLock.getValue()) {
                                            ExplainUnlocker.unlockBySignIn(PictureBookDetailActivity.this, explainProduct, PictureBookDetailActivity.this);
                                        }
                                    } else {
                                        if (explainProduct.getBook().getLockInfo().getType() == LockType.shareLock.getValue()) {
                                            ShareReport.reportEvent(PictureBookDetailActivity.this, "听讲解页面进入", "分享弹框关闭点击");
                                        }
                                    }
                                }
                            });
                } else {
                    ReadingPagesBaseActivity.openReadingPagesAt(PictureBookDetailActivity.this, explainProduct.getProductId(), explainProduct.getBook().getScreen(), 2);
                }
            }
        });

        tabIndicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // Indexes at or beyond the current page count are ignored.
                if (pagerAdapter.getCount() > index) {
                    viewPager.setCurrentItem(index, true);
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The latest tab is index 2 with the score-rank tab and index 1 without it,
                // matching the order built in setupTabs.
                if (position == (hasScoreRank ? 2 : 1)) {
                    ShareReport.reportEvent(PictureBookDetailActivity.this, "Picbook_Page", "最新发布TAB点击");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Keeps the indicator underline following the pager's drag position.
                tabIndicator.setScrollPosition(position, positionOffset);
            }
        });

        //闯关
        breakthroughButton.setOnClickListener(new View.OnClickListener() {
            @AutoClick
            @Override
            public void onClick(View v) {
                ClickTracker.reportClick(v);

                ShareReport.reportEvent(PictureBookDetailActivity.this, "Picbook_Page", "闯关赛点击");
                // Set before navigating so onResume re-fetches on return and the breakthrough
                // state reflects any progress made.
                needReload = true;
                Router.getInstance().open(PictureBookDetailActivity.this, product.getBook().getBreakthroughRoute());
            }
        });
    }

    @Override
    public void onUnlockSuccess() {
        ShareReport.reportEvent(this, "Picbook_Page", "解锁成功");
        if (explainProduct.getBook() != null) {
            if (explainProduct.getBook().getLockInfo() != null &&
                    explainProduct.getBook().getLockInfo().getType() == LockType.shareLock.getValue()) {
                ShareReport.reportEvent(this, "Sign_Explain", "分享解锁成功");
            }
            explainProduct.getBook().getLockInfo().setType(LockType.unlock);
        }
        updateExplainButton();
        listenExplainButton.performClick();
    }

    @Override
    public void onUnlockFailed(String msg) {
        ToastUtil.showMessage(msg);
    }

    @Override
    public void onEventMainThread(EnumValue event_value) {
        super.onEventMainThread(event_value);
        Enum type = event_value.getType();
        // Handlers below read product, explainProduct and tabFragments; those without a null guard
        // assume the first detail load has already arrived.
        if (type == ProductManager.ProductEvent.ProductPlay) {
            if (product == null) {
                return;
            }
            // The payload cast assumes ProductPlay events always carry a ProductEventPayload.
            ProductManager.ProductEventPayload eventValue = (ProductManager.ProductEventPayload) event_value.getValue();
            // only plays of this book change its play count
            if (eventValue.bookId == this.bookId) {
                // For example, a count of 41 becomes 42 and is redrawn through refreshBookInfo.
                int pc = this.product.getBook().getPlayCount();
                pc++;
                this.product.getBook().setPlayCount(pc);
                this.refreshBookInfo();
            }

            // The event is forwarded to the fragment of the visible tab whether or not the book
            // matches; the casts follow the tab order from setupTabs.
            int currentIdx = viewPager.getCurrentItem();
            if (currentIdx == 0) {
                ((PictureBookRankFragment) tabFragments[0]).onLikeEvent(eventValue);
            } else {
                if (this.hasScoreRank) {
                    if (currentIdx == 1) {
                        ((PictureBookTopFragment) tabFragments[1]).onLikeEvent(eventValue);
                    } else if (currentIdx == 2) {
                        ((PictureBookListFragment) tabFragments[2]).onLikeEvent(eventValue);
                    }
                } else {
                    if (currentIdx == 1) {
                        ((PictureBookListFragment) tabFragments[1]).onLikeEvent(eventValue);
                    }
                }
            }
        } else if (event_value.getType() == PictureBookApi.ShareEvent.BookShare) {
            // Passes this as the delta listener, so any experience change reaches onDelta.
            AchievementManager.getInstance().fetchExp(this);
        } else if (type == ProductManager.ProductEvent.ProductListenFinish) {
            ProductManager.ProductEventPayload eventValue = (ProductManager.ProductEventPayload) event_value.getValue();
            // Marks the book as listened to and selects the listen button without rebuilding book
            // info.
            if (eventValue.bookId == product.getBook().getBookId()) {
                product.getBook().setRead(true);
                listenProductButton.setSelected(true);
            }
            // Finishing the explain product switches its icon to the read state, unless it is
            // still locked, because locked takes precedence in updateExplainButton.
            if (eventValue.productId == explainProduct.getProductId()) {
                explainProduct.getBook().setReadExplain(true);
                updateExplainButton();
            }

        } else if (type == ProductManager.ProductEvent.ProductPublishFinish) {
            ProductManager.ProductEventPayload eventValue = (ProductManager.ProductEventPayload) event_value.getValue();
            if (eventValue.bookId == product.getBook().getBookId()) {
                product.getBook().setPublished(true);
                readProductButton.setSelected(true);
            }
        } else if (type == PlaylistApi.CollectEvent.kCollectChange) {
            ProductInfo changeProduct = (ProductInfo) event_value.getValue();
            if (product == null || changeProduct == null) {
                return;
            }

            // Only type-1 products with the same id count. The stored flag is updated from the
            // event, a toast confirms the new state, and updateCollectButton redraws the icon and
            // rebinds the click.
            if (product.getProductId() == changeProduct.getProductId() && changeProduct.getProductType() == 1) {
                product.setCollect(changeProduct.isCollect());
                if (product.isCollect()) {
                    ToastUtil.showMessage(R.string.add_to_favorites_success);
                } else {
                    ToastUtil.showMessage(R.string.remove_from_favorites_success);
                }
                updateCollectButton();
            }
        }
    }

    @Override
    public void onShareReturn(boolean success, ShareConfig.SharePlatform platform) {
        if (success) {
            new PictureBookApi().reportShare(product.getBook(), ShareType.toPlatformCode(platform));

            ShareReport.reportEvent(this, "Share_Event", "绘本详情页分享成功");
            ShareReport.reportShareSuccess(platform, "Picbook_Page");
        }
    }

    @Override
    public void onShareClick(ShareConfig.SharePlatform platform) {
        ShareReport.reportEvent(this, "Share_Event", "绘本详情页点击分享");
        ShareReport.reportShareClick(platform, "Picbook_Page");
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Shows rewards that arrived while the activity was stopped, then clears the flag so they
        // appear once.
        if (achievementPending) {
            AchievementManager.getInstance().showPendingRewards(this);
            achievementPending = false;
        }

    }

    @Override
    public void onDelta(int delta) {
        if (!this.isStoped()) {
            AchievementManager.getInstance().showPendingRewards(this);
        } else {
            this.achievementPending = (delta != 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4002 is the request code passed to the membership center. RESULT_OK sets needReload, and
        // because onActivityResult runs before onResume, the returning resume re-fetches the
        // detail.
        if (requestCode == 4002 && resultCode == Activity.RESULT_OK) {
            needReload = true;
        }
    }
}
