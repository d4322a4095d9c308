/*
 * Shows one user's profile page: a header bound to the fetched profile and a two-tab pager of
 * products and growth posts under a sticky navigation layout. initData reads the user id from the
 * launching intent, and getViews must run before initViews and registerListeners, which use those
 * views. loadUser fetches the profile and then builds the pager once; later fetches, which are
 * triggered by product or podcast events, only refresh the tab counts. The fetched profile is kept
 * in user and shared by the overflow menu, the block actions, avatar clicks and the remark result.
 * When the page shows the logged-in user, it also follows logout and profile-change callbacks, and
 * it forwards sticky-layout scrolls to registered ScrollListeners.
 */
package com.alvevel.reading.user.detailpage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.EnumValue;
import cn.cydevex.route.Router;
import cn.cydevex.data.base.NoteNameModifier;
import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.SDAlertDlg;
import cn.cydevex.ui.widget.StickyNavLayout;
import cn.cydevex.ui.widget.ViewPagerFixed;
import cn.cydevex.ui.widget.XCActionSheet;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.moments.honor.PodcastEvent;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.api.BlacklistApi;
import cn.obvalia.talk.ui.widget.SimpleViewPagerIndicator;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.ui.CommodityTopicListActivity;
import com.alvevel.reading.app.setting.SettingsActivity;
import com.alvevel.reading.product.picturebook.ProductManager;
import com.alvevel.reading.user.profile.ProfileApi;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.user.profile.UserProfileDetail;
import com.alvevel.reading.user.reportpage.ReportUserActivity;
import com.alvevel.reading.util.ActivityUtils;

import java.util.ArrayList;

public class ReadUserDetailActivity extends BaseActivity implements
        NoteNameModifier.OnModifyListener, AccountManager.LogoutListener,
        SelfProfileManager.ProfileChangeListener, ReadUserHeaderView.AvatarClickListener {

    /**
     * Defaults to 0 when the intent has no "userId" extra.
     */
    private long userId = 0;
    private String[] tabTitles;
    private Fragment[] tabFragments;
    /**
     * True until initPager first builds the adapter, then false for good, so later calls only
     * refresh titles.
     */
    private boolean pagerInitialized = true;
    private FragmentPagerAdapter pagerAdapter;

    private SimpleViewPagerIndicator tabIndicator;
    private ViewPagerFixed viewPager;
    private StickyNavLayout stickyNavLayout;
    private ReadUserHeaderView headerView;

    private UserProfileDetail user;
    /**
     * Receives each sticky-layout scroll change forwarded by the listener that loadUser installs.
     */
    private ArrayList<ScrollListener> scrollListeners = new ArrayList<>();

    public static void openRoute(Context context, long uid) {
        // Routing needs an Activity; if none can be resolved from the context, nothing opens.
        Activity activity = ActivityUtils.getActivity(context);
        if (activity == null) {
            return;
        }

        Router.getInstance().open(activity, String.format("/user/detail/%d", uid));
    }

    public static void start(Activity context, long uid) {
        Intent intent = new Intent(context, ReadUserDetailActivity.class);
        // The "userId" key must match the one initData reads.
        intent.putExtra("userId", uid);
        context.startActivity(intent);
    }

    @Override
    protected boolean initData() {
        userId = getIntent().getLongExtra("userId", 0);

        ShareReport.reportEvent(this, "Profile_Page", "页面进入");
        return true;
    }

    @Override
    protected void getViews() {
        tabIndicator = (SimpleViewPagerIndicator) findViewById(R.id.id_stickynavlayout_indicator);
        viewPager = (ViewPagerFixed) findViewById(R.id.id_stickynavlayout_viewpager);
        stickyNavLayout = (StickyNavLayout) findViewById(R.id.stickLayout);
        headerView = (ReadUserHeaderView) findViewById(R.id.vgMeHeader);
    }

    @Override
    protected void initViews() {
        mNavBar.setBackViewVisible(true);

        // 自己的界面,右侧设置按钮
        if (userId == AppComponents.getAccountManager().getUid()) {
            mNavBar.setLeftText(getResources().getString(R.string.read_user_header_mine));
            mNavBar.setRightImageResource(R.drawable.btn_navbar_setting);
            mNavBar.findViewById(R.id.ivRight).setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    ShareReport.reportEvent(ReadUserDetailActivity.this, "Profile_Page", "点击设置");
                    SettingsActivity.openByRoute((Context) ReadUserDetailActivity.this, "");
                }
            });

            // Asks the shared profile manager to reload, and onProfileChanged applies the result
            // when this page is registered as a listener.
            SelfProfileManager.getInstance().refreshProfile();
        } else {
            // 别人的界面,右上角相关操作
            mNavBar.setRightImageResource(R.drawable.btn_navbar_more);
            mNavBar.findViewById(R.id.ivRight).setOnClickListener(new View.OnClickListener() {
                @AutoClick
                @Override
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    ShareReport.reportEvent(ReadUserDetailActivity.this, "Profile_Page", "点击...");
                    showMoreMenu();
                }
            });
        }

        // 标签栏
        tabIndicator.setIndicatorColor(getResources().getColor(R.color.main_blue));
        tabIndicator.setEnableTabDivider(false);
        tabIndicator.setEnableDivider(true);
        tabIndicator.setEnableMiddleDivider(true);

        loadUser();
    }

    private void loadUser() {
        // Both outcomes end in initPager, so the tabs appear even when the fetch fails, with
        // counts of 0 while user is still null.
        ProfileApi.fetchPictureBookProfile(userId, new ProfileApi.ProfileCallback() {
            @Override
            public void onLoaded(final UserProfileDetail userProfileDetail) {
                user = userProfileDetail;
                headerView.bind(user, ReadUserDetailActivity.this, true);
                // The header's height may change after bind, so the sticky layout is refreshed to
                // match.
                stickyNavLayout.refresh();

                // Installed on each successful load; it copies every scroll change out to all
                // registered ScrollListeners.
                stickyNavLayout.setScrollChangeListener(new StickyNavLayout.ScrollChangeListener() {
                    @Override
                    public void onScrollChange(int l, int t, int oldl, int oldt) {
                        for (ScrollListener listener : scrollListeners) {
                            listener.onScrolled(l, t, oldl, oldt);
                        }
                    }
                });

                initPager();
            }

            @Override
            public void onFailed(String tips) {
                ToastUtil.show(tips);
                initPager();
            }
        });
    }

    private void initPager() {
        // After the first build, each reload only updates the counts shown in the tab titles.
        if (!pagerInitialized) {
            refreshTabTitles();
            return;
        }
        pagerInitialized = false;

        // 初始化标签的标题
        refreshTabTitles();

        // Each tab index matches its title in tabTitles, and the adapter count comes from the
        // titles array.
        tabFragments = new Fragment[2];
        tabFragments[0] = UserProductFragment.newInstance(userId);
        tabFragments[1] = UserGrowUpFragment.newInstance(userId);

        // 给ViewPager设置适配器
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
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0, true);
    }

    private void refreshTabTitles() {
        tabTitles = new String[2];
        // A null user, before a load or after a failed one, shows 0; otherwise the count comes
        // from the profile, e.g. 12 products fills the format as 12.
        tabTitles[0] = getString(R.string.user_product, user != null ? user.getProductCount() : 0);
        // The growth-tab count reads getSelfLiveCount when the profile belongs to the logged-in
        // user and getLiveCount otherwise.
        tabTitles[1] = getString(R.string.user_grow_up, user != null ? (user.getUid() == AppComponents.getAccountManager().getUid() ?
                user.getSelfLiveCount() : user.getLiveCount()) : 0);
        tabIndicator.setTitles(tabTitles, 15);
    }

    private void showMoreMenu() {
        // Every action below uses the fetched profile, so the menu is not shown until it has
        // loaded.
        if (user == null) return;
        ArrayList<String> options = new ArrayList<>();

        final String ACHIEVEMENT = getString(R.string.other_achievement);
        options.add(ACHIEVEMENT);

        final String MARK = getString(R.string.read_user_add_note);
        options.add(MARK);

        final String UNBLOCK = getString(R.string.read_user_remove_black);
        final String BLOCK = getString(R.string.read_user_add_black);
        // Only one of block or unblock is offered, based on the profile's current blacklist flag.
        if (user.isBlacklisted()) {
            options.add(UNBLOCK);
        } else {
            options.add(BLOCK);
        }

        final String REPORT = getString(R.string.read_user_report);
        options.add(REPORT);

        XCActionSheet.show(this, options, new XCActionSheet.OnActionItemClickListener() {
            @Override
            public void onActionItemClick(String item) {
                // Choices are told apart by comparing their label strings, so the four labels must
                // differ.
                if (item.equals(ACHIEVEMENT)) {
                    ShareReport.reportEvent(ReadUserDetailActivity.this, "Profile_Page", "点击成就");
                    CommodityTopicListActivity.start(ReadUserDetailActivity.this, userId);
                } else if (item.equals(MARK)) {
                    ShareReport.reportEvent(ReadUserDetailActivity.this, "Profile_Page", "点击设置备注");
                    // Request code 1 is the one onActivityResult checks to apply the edited
                    // remark.
                    RemarkUserActivity.startEditor(ReadUserDetailActivity.this, user, 1);
                } else if (item.equals(BLOCK)) {
                    ShareReport.reportEvent(ReadUserDetailActivity.this, "Profile_Page", "点击拉黑");
                    blockUser();
                } else if (item.equals(UNBLOCK)) {
                    ShareReport.reportEvent(ReadUserDetailActivity.this, "Profile_Page", "点击取消拉黑");
                    unblockUser();
                } else if (item.equals(REPORT)) {
                    ShareReport.reportEvent(ReadUserDetailActivity.this, "Profile_Page", "点击举报按钮");
                    ReportUserActivity.start(ReadUserDetailActivity.this, userId);
                }
            }
        });
    }

    private void blockUser() {
        // Blocking asks for confirmation first; unblocking below runs straight away.
        SDAlertDlg.show(getString(R.string.block_confirm), getString(R.string.block_prompt), this, new SDAlertDlg.OnDialogResultListener() {
            @Override
            public void onDialogResult(boolean selectedOk) {
                if (selectedOk) {
                    LoadingDialog.show(ReadUserDetailActivity.this);
                    BlacklistApi.addToBlacklist(ReadUserDetailActivity.this, userId, "", new HttpTask.OnTaskFinishListener() {
                        @Override
                        public void onTaskFinish(HttpTask task) {
                            // The loading dialog is closed on both success and failure.
                            LoadingDialog.dismiss(ReadUserDetailActivity.this);
                            if (task.result.success) {
                                // Only the local flag changes, so the next menu opening offers
                                // unblock instead.
                                user.setBlacklisted(true);
                                ToastUtil.show(R.string.block_success);
                            } else {
                                ToastUtil.show(task.result.getErrorMessage());
                            }
                        }
                    });
                }
            }
        });
    }

    private void unblockUser() {
        LoadingDialog.show(this);
        BlacklistApi.removeFromBlacklist(this, userId, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                LoadingDialog.dismiss(ReadUserDetailActivity.this);
                if (task.result.success) {
                    // Flipping the flag back makes the menu offer block again.
                    user.setBlacklisted(false);
                    ToastUtil.show(R.string.unblock_success);
                } else {
                    ToastUtil.show(task.result.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void onEventMainThread(EnumValue e) {
        super.onEventMainThread(e);
        // Publishing or deleting a product, or a podcast list change, can change the counts, so
        // the profile is fetched again and the tab titles are refreshed.
        if (ProductManager.ProductEvent.ProductDeleteFinish == e.getType() ||
                ProductManager.ProductEvent.ProductPublishFinish == e.getType() ||
                e.getType() == PodcastEvent.kUpdatePodcastList || e.getType() == PodcastEvent.kDeletePodcast) {
            loadUser();
        }
    }

    @Override
    protected void registerListeners() {
        // Logout and profile-change callbacks matter only on one's own page; onDestroy removes
        // both listeners either way.
        if (userId == AppComponents.getAccountManager().getUid()) {
            AppComponents.getAccountManager().addLogoutListener(this);
            SelfProfileManager.getInstance().addListener(this);
        }

        // 标签栏
        tabIndicator.setOnItemClick(new SimpleViewPagerIndicator.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Ignores taps on tab positions beyond the adapter's page count.
                if (pagerAdapter.getCount() > position) {
                    viewPager.setCurrentItem(position, true);
                }
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                if (arg0 == 1) {
                    ShareReport.reportEvent(ReadUserDetailActivity.this, "Profile_Page", "查看成长圈动态");
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Passes the page position and the swipe offset to the indicator, so its marker
                // follows the swipe.
                tabIndicator.setScrollPosition(arg0, arg1);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_read_user_detail;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppComponents.getAccountManager().removeLogoutListener(this);
        SelfProfileManager.getInstance().removeListener(this);
    }

    @Override
    public void onAvatarClick() {
        if (user == null) return;
        ShareReport.reportEvent(this, "Profile_Page", "点击进入相册");
        ServicerPhotoActivity.openServicerPhotos(this, new UserInfo(user));
    }

    @Override
    public void onModifyFinish(boolean success, boolean requestModifyNoteName, String noteName) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Matches the request code given to the remark editor from the menu; a result without a
        // "remark" extra, or with no profile loaded, is ignored.
        if (1 == requestCode && RESULT_OK == resultCode) {
            if (data != null && data.hasExtra("remark") &&
                    user != null) {
                // The new remark is stored on the local profile and the header is redrawn from it.
                user.setRemark(data.getStringExtra("remark"));
                headerView.setUser(user);
            }
        }
    }

    @Override
    public void onLogout() {
        // Reloads the shared profile after logout; any change reaches this page through
        // onProfileChanged.
        SelfProfileManager.getInstance().refreshProfile();
    }

    @Override
    public void onProfileChanged() {
        // Replaces the shown profile with the shared manager's copy; this listener is registered
        // only on one's own page.
        user = SelfProfileManager.getInstance().getProfile();
        headerView.setUser(user);
    }

    /**
     * Gets the sticky layout's current and previous scroll offsets each time they change.
     */
    public interface ScrollListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }

    public void addScrollListener(ScrollListener listener) {
        // Duplicates are ignored, so a listener added twice gets one call per scroll.
        if (!scrollListeners.contains(listener)) {
            scrollListeners.add(listener);
        }
    }

    public void removeScrollListener(ScrollListener listener) {
        scrollListeners.remove(listener);
    }
}
