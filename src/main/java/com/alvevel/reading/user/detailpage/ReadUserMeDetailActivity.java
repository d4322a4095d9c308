/*
 * Builds the signed-in user's own profile page: a header, a VIP status card, a guide-card banner
 * and three tile grids (services, learning, help) that open web pages, routes or other screens.
 * Profile data comes from SelfProfileManager into userInfo through loadHeader, and from there into
 * the tile captions and the VIP card. The grid builders create new tile views each time, so
 * refreshItemTexts and bindClickListeners must run again after every rebuild. Clicks, logout and
 * bus events mostly just set needRefresh, and onResume then requests a fresh profile and clears
 * the flag.
 */
package com.alvevel.reading.user.detailpage;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.CourseAppLauncher;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.notify.NotifyCache;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.AppUpdater;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.WeChatHelper;
import cn.obvalia.talk.ui.utils.WechatBindManager;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.data.AchievementManager;
import com.alvevel.reading.app.MainActivity;
import com.alvevel.reading.app.setting.SettingsActivity;
import com.alvevel.reading.product.picturebook.ProductManager;
import com.alvevel.reading.productaudioplay.model.PlaylistApi;
import com.alvevel.reading.productaudioplay.ui.ProductPlayListActivity;
import com.alvevel.reading.user.profile.MeItemData;
import com.alvevel.reading.user.profile.PictureBookMenuChecker;
import com.alvevel.reading.user.profile.ReferralRequests;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.user.profile.UserProfileDetail;
import com.alvevel.reading.util.common.guidecard.GuideCardApi;
import com.alvevel.reading.util.guidecard.GuideCard;
import com.alvevel.reading.vip.model.VipApi;
import com.alvevel.reading.vip.model.VipStatus;
import com.alvevel.reading.vip.scholarship.ScholarshipEntryLoader;
import com.alvevel.reading.vip.ui.VipFreshPromptDlg;
import com.alvevel.reading.vip.ui.VipProfileActivity;

/**
 * Registers itself with SelfProfileManager and the account manager in registerListeners and
 * removes itself in onDestroy. The referral, menu-check and avatar callbacks come from the calls
 * that pass this activity in as the listener.
 */
public class ReadUserMeDetailActivity extends BaseActivity
    implements AccountManager.LogoutListener, ReferralRequests.ReferralRewardCallback,
    PictureBookMenuChecker.MenuCallback, SelfProfileManager.ProfileChangeListener,
        ReadUserHeaderView.AvatarClickListener {
        private ReadUserMeHeaderView headerView;
        /**
         * Latest profile snapshot taken in loadHeader. It stays null until the manager has a
         * profile, and refreshItemTexts and onAvatarClick return early while it is null.
         */
        private UserProfileDetail userInfo;

        /**
         * The VIP card. It is hidden when the VIP feature is off, and tapping it opens the VIP
         * profile screen.
         */
        private View vipContainer;
        /**
         * refreshVipStatus shows exactly one arrangement of these texts: vipBoughtText alone,
         * expireText with renewText, or notVipText alone. It hides the rest.
         */
        private TextView expireText;
        private TextView renewText;
        private TextView vipBoughtText;
        private TextView notVipText;

        /**
         * The three tile grids. Each build method clears and refills them and reassigns the
         * MeItemView fields below.
         */
        private MeItemContainer helpContainer;
        private MeItemContainer serverContainer;
        private MeItemContainer learningContainer;

        /**
         * Tile views returned by addItem. A rebuild replaces them, so any caption, color or
         * listener set on an older instance is lost until it is applied again.
         */
        private MeItemView wxItem;
        private MeItemView inviteItem;
        private MeItemView scoreItem;
        private MeItemView courseItem;
        private MeItemView productItem;
        private MeItemView collectionItem;
        private MeItemView errorBookItem;
        private MeItemView readReportItem;
        /**
         * Only buildMenuItemsWithGroup creates this tile, after onMenuShown, so every use checks
         * it for null.
         */
        private MeItemView wxGroupItem;
        /**
         * Created only while the VIP feature is enabled, so every use checks it for null.
         */
        private MeItemView vipActivityItem;
        private MeItemView questionItem;
        /**
         * Invite text delivered by onRewardLoaded and passed to the header and the settings
         * screen. It is null until the referral reply arrives.
         */
        private String inviter;
        /**
         * True only when the last referral reply carried an inviter. It clears the no-inviter
         * caption on the invite tile.
         */
        private boolean hasInviter;

        private ImageView vipInviteImage;

        /**
         * Set by clicks that may change the profile, by logout and by several bus events. onResume
         * then asks SelfProfileManager to refresh and resets the flag.
         */
        private boolean needRefresh;
        /**
         * Makes onResume fetch the referral reward again. It is set when the invite tile is tapped
         * or when the reward fetch fails.
         */
        private boolean inviteClicked;

        /**
         * Group id, token and label from onMenuShown. The label becomes the group tile caption,
         * and the id and token are passed to the mini-program launch.
         */
        private String groupId;
        private String groupToken;
        private String groupLabel;

        /**
         * Bottom padding in pixels read from the launching intent, defaulting to 0, and applied to
         * the root scroll view in initViews.
         */
        private int sourceType;
        /**
         * The first header bind also attaches this activity as the avatar listener. Later binds
         * only update the data.
         */
        private boolean headerBound = false;
        /**
         * Stays false until onMenuShown runs, which keeps buildMenuItemsWithGroup on the layout
         * without the group tile.
         */
        private boolean wxGroupReady = false;

        @Override
        protected boolean initData() {
                // Stored in a field because initViews applies the value to the root view once the
                // views exist.
                sourceType = getIntent().getIntExtra(MainActivity.Extras.getBottomPaddingKey(), 0);
                checkVipPrompt();
                // The banner is fetched here and fetched again by every loadHeader call.
                loadBannerImage();
                // The group-menu check runs only with VIP enabled. If the menu should show, the
                // checker calls back onMenuShown, which adds the group tile.
                if (AppComponents.getVipInfo().isVipEnabled()) {
                        PictureBookMenuChecker.checkMenuShown(this);
                }
                ShareReport.reportEvent(this, "Profile_Page", "页面进入（自己的）");
                return true;
        }

        @Override
        protected void getViews() {
                // Each grid, text and image found here is dereferenced without a null check by
                // initViews and the build and refresh methods.
                headerView = (ReadUserMeHeaderView) findViewById(R.id.vgMeHeader);

                vipContainer = findViewById(R.id.vg_vip);
                expireText = (TextView) findViewById(R.id.text_expire);
                renewText = (TextView) findViewById(R.id.text_renew);
                notVipText = (TextView) findViewById(R.id.text_not_vip);
                vipBoughtText = (TextView) findViewById(R.id.text_vip_bought);

                helpContainer = (MeItemContainer) findViewById(R.id.vg_help);
                serverContainer = (MeItemContainer) findViewById(R.id.vg_server);
                learningContainer = (MeItemContainer) findViewById(R.id.vg_learning);
                vipInviteImage = (ImageView) findViewById(R.id.img_vip_invite);
        }

        @Override
        protected void initViews() {
                mNavBar.setBackViewVisible(false);
                mNavBar.setRightImageResource(R.drawable.btn_navbar_setting);

                // The tiles must exist before loadHeader, because its refreshItemTexts call writes
                // into the tile views.
                buildMenuItems();
                loadHeader();
                // The result arrives through onProfileChanged, which runs loadHeader again with
                // the new profile.
                SelfProfileManager.getInstance().refresh();
                // When ApiHelper.env equals 2, the nav bar shows a text marker on its left side.
                if (ApiHelper.env == 2) {
                        mNavBar.setLeftText("测试");
                }
                // The reply comes back in onRewardLoaded or onError. Both call refreshInviteText,
                // which relies on inviteItem having been built above.
                ReferralRequests.fetchReferReward(this);
                findViewById(R.id.svRoot).setPadding(0, 0, 0, sourceType);
                // Converts the screen height to dp for the comparison with 650. For example, a
                // 1280 px screen at density 2 is 640 dp, takes the short-screen branch, and gets a
                // top margin of 1280 − 400 = 880 px.
                int screenHeight = (int) DisplayUtil.pxToDp(DisplayUtil.getScreenHeight(this), this);

                // On short screens the invite banner is pulled up
                if (screenHeight < 650) {
                        ((ViewGroup.MarginLayoutParams) vipInviteImage.getLayoutParams()).topMargin = DisplayUtil.getScreenHeight(this) -
                                DisplayUtil.dpToPx(200.0f, this);
                }

                // Without VIP, the card is hidden and the banner margin is reduced by 64 dp. This
                // runs after the short-screen step, so both adjustments can apply to the same
                // margin.
                if (!AppComponents.getVipInfo().isVipEnabled()) {
                        vipContainer.setVisibility(View.GONE);
                        int topmargin = ((ViewGroup.MarginLayoutParams) vipInviteImage.getLayoutParams()).topMargin;
                        ((ViewGroup.MarginLayoutParams) vipInviteImage.getLayoutParams()).topMargin = topmargin - DisplayUtil.dpToPx(64.0f, this);
                }

        }

        @Override
        protected int getLayoutResId() {
                return R.layout.activity_read_user_me_detail;
        }

        /**
         * Rebuilds the grids for the current orientation, then reapplies captions and listeners to
         * the new tiles. It runs on the screen-configuration bus event.
         */
        public void refreshAll() {
                buildMenuItemsWithGroup();
                refreshItemTexts();
                bindClickListeners();
        }

        /**
         * Fills the grids with the layout that has no group tile. It returns early if the grids
         * were not looked up. Every call clears the grids and reassigns the tile fields, so old
         * tile references go stale.
         */
        private void buildMenuItems() {
                if (serverContainer == null) {
                        return;
                }
                int columnCount = 3;
                // Uses four columns only when landscape is allowed and the screen is not in
                // portrait. Otherwise it uses three.
                if (canLandscape() && !DisplayUtil.isPortrait(this)) {
                        columnCount = 4;
                }
                serverContainer.clearItems();
                serverContainer.setNumColumns(columnCount);

                if (AppComponents.getVipInfo().isVipEnabled()) {
                        vipActivityItem = serverContainer.addItem(new MeItemData(R.drawable.icon_read_user_vip_activity,
                                getString(R.string.read_user_me_activity_vip)));
                }

                // The teacher label is used only when both the feature flag and the profile allow
                // teacher recommendation. refreshInviteText and the invite click handler test the
                // same two conditions.
                int inviteString = R.string.read_user_me_recommend;
                if (AppComponents.getVipInfo().isTeacherRecommendOpen() && SelfProfileManager.getInstance().canRecommendTeacher()) {
                        inviteString = R.string.read_user_me_recommend_teacher;
                }
                inviteItem =
                    serverContainer.addItem(new MeItemData(R.drawable.icon_read_user_invite,
                        getString(inviteString)));
                wxItem = serverContainer.addItem(new MeItemData(R.drawable.icon_read_user_wx, getString(R.string.read_user_me_wx)));

                // Learning grid order here is course, product, collection, error book, then
                // reading report.
                learningContainer.clearItems();
                learningContainer.setNumColumns(columnCount);

                courseItem = learningContainer.addItem(new MeItemData(R.drawable.icon_read_user_course, getString(R.string
                    .read_user_me_course)));
                productItem = learningContainer.addItem(new MeItemData(R.drawable.icon_read_user_product, getString(R.string.read_user_me_product)));
                collectionItem = learningContainer.addItem(new MeItemData(R.drawable.icon_read_user_collection, getString(R.string.read_user_me_collection)));
                errorBookItem = learningContainer.addItem(new MeItemData(R.drawable.icon_read_user_errbook,
                    getString(R.string.read_user_me_errorbook)));
                readReportItem = learningContainer.addItem(new MeItemData(R.drawable.icon_read_user_read_report,
                    getString(R.string.read_user_me_read_report)));

                // The help grid holds the question tile followed by the score tile.
                helpContainer.clearItems();
                helpContainer.setNumColumns(columnCount);

                questionItem = helpContainer.addItem(new MeItemData(R.drawable.icon_read_user_question,
                    getString(R.string.read_user_me_question)));

                scoreItem = helpContainer.addItem(new MeItemData(R.drawable.icon_read_user_score,
                        getString(R.string.read_user_me_score)));
        }

        // Same as buildMenuItems, plus the WeChat group entry once it is known
        private void buildMenuItemsWithGroup() {
                // Until onMenuShown has set wxGroupReady, this falls back to buildMenuItems, so
                // the group fields are never read while unset.
                if (!wxGroupReady) {
                        buildMenuItems();
                        return;
                }

                if (serverContainer == null) {
                        return;
                }
                // The column rule and the services grid match buildMenuItems exactly. Only the
                // learning grid differs.
                int columnCount = 3;
                if (canLandscape() && !DisplayUtil.isPortrait(this)) {
                        columnCount = 4;
                }
                serverContainer.clearItems();
                serverContainer.setNumColumns(columnCount);

                if (AppComponents.getVipInfo().isVipEnabled()) {
                        vipActivityItem = serverContainer.addItem(new MeItemData(R.drawable.icon_read_user_vip_activity,
                                getString(R.string.read_user_me_activity_vip)));
                }

                int inviteString = R.string.read_user_me_recommend;
                if (AppComponents.getVipInfo().isTeacherRecommendOpen() && SelfProfileManager.getInstance().canRecommendTeacher()) {
                        inviteString = R.string.read_user_me_recommend_teacher;
                }
                inviteItem =
                    serverContainer.addItem(new MeItemData(R.drawable.icon_read_user_invite,
                        getString(inviteString)));
                wxItem = serverContainer.addItem(new MeItemData(R.drawable.icon_read_user_wx, getString(R.string.read_user_me_wx)));

                learningContainer.clearItems();
                learningContainer.setNumColumns(columnCount);

                // With the group known, the learning grid order becomes product, collection,
                // group, error book, reading report, then course. The group tile's caption is the
                // label stored by onMenuShown.
                productItem = learningContainer.addItem(new MeItemData(R.drawable.icon_read_user_product, getString(R.string.read_user_me_product)));
                collectionItem = learningContainer.addItem(new MeItemData(R.drawable.icon_read_user_collection, getString(R.string.read_user_me_collection)));
                wxGroupItem = learningContainer.addItem(new MeItemData(R.drawable.icon_read_user_read_wx_group, groupLabel));
                errorBookItem = learningContainer.addItem(new MeItemData(R.drawable.icon_read_user_errbook,
                        getString(R.string.read_user_me_errorbook)));
                readReportItem = learningContainer.addItem(new MeItemData(R.drawable.icon_read_user_read_report,
                        getString(R.string.read_user_me_read_report)));
                courseItem = learningContainer.addItem(new MeItemData(R.drawable.icon_read_user_course, getString(R.string
                        .read_user_me_course)));

                helpContainer.clearItems();
                helpContainer.setNumColumns(columnCount);

                questionItem = helpContainer.addItem(new MeItemData(R.drawable.icon_read_user_question,
                        getString(R.string.read_user_me_question)));

                scoreItem = helpContainer.addItem(new MeItemData(R.drawable.icon_read_user_score,
                        getString(R.string.read_user_me_score)));
        }

        @Override
        public void onMenuShown(String groupId, String groupToken, String groupText) {
                wxGroupReady = true;
                this.groupId = groupId;
                this.groupToken = groupToken;
                this.groupLabel = groupText;
                buildMenuItemsWithGroup();
                refreshItemTexts();
                bindClickListeners();
        }

        /**
         * Takes the current profile, refreshes tile captions and binds the header. headerBound
         * makes only the first bind register the avatar listener. The banner is also fetched again
         * on each call.
         */
        private void loadHeader() {
                userInfo = SelfProfileManager.getInstance().getProfile();
                refreshItemTexts();
                if (!headerBound) {
                        headerView.bindWithListener(userInfo, inviter, this);
                        headerBound = true;
                } else {
                        headerView.bindUser(userInfo, inviter);
                }
                loadBannerImage();
        }

        /**
         * Writes bracketed extra captions from userInfo into the current tiles, then updates the
         * VIP card, colors, invite caption and icons. A null profile leaves everything unchanged.
         */
        private void refreshItemTexts() {
                if (userInfo == null) {
                        return;
                }
                // Counts appear in parentheses, for example a product count of 3 shows "(3)".
                productItem.textTitleExtra
                        .setText("(" + String.valueOf(userInfo.getProductCount()) + ")");
                collectionItem.textTitleExtra
                        .setText("(" + String.valueOf(userInfo.getCollectCount()) + ")");

                // A value of -1 means lifelong, and a positive value is formatted into the
                // remaining-days string. For example, 7 gives that string with 7 inside
                // parentheses. Zero shows the free caption, and any other negative leaves the
                // previous caption.
                if (userInfo.getScoreDays() == -1) {
                        scoreItem.textTitleExtra.setText("(" + getString(R.string.audio_score_life_long) + ")");
                }
                else if (userInfo.getScoreDays() > 0) {
                        scoreItem.textTitleExtra
                                .setText("(" + String.format(getString(R.string
                                        .read_user_score_remain), userInfo.getScoreDays()) + ")");
                }
                else if (userInfo.getScoreDays() == 0) {
                        scoreItem.textTitleExtra.setText(
                                "(" + getString(R.string.audio_score_get_freely) + ")");
                }

                if (userInfo.isBindWechat()) {
                        wxItem.textTitleExtra.setText("(" + getString(R.string.read_user_wx_binded) + ")");
                } else {
                        wxItem.textTitleExtra.setText("(" + getString(R.string
                                .read_user_wx_not_bind) + ")");
                }
                // Safe to dereference the profile here because of the null guard at the top of
                // this method.
                refreshVipStatus();
                // The VIP activity title stays red until this user's click flag is stored, then
                // uses the normal title color. The limit label is shown every time.
                if (vipActivityItem != null) {
                        if (!isVipActivityClicked()) {
                                vipActivityItem.textTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.red_bg_2));
                        } else {
                                vipActivityItem.textTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_title));
                        }
                        vipActivityItem.textLabel.setText(getString(R.string.vip_activity_limit_tips));
                        vipActivityItem.textLabel.setVisibility(View.VISIBLE);
                }

                refreshInviteText();
                refreshWxGroupColor();
                refreshIcons();
        }

        /**
         * Colors the group tile title red until this user has tapped it, then uses the normal
         * title color.
         */
        private void refreshWxGroupColor() {
                if (wxGroupItem != null) {
                        if (isWxGroupClicked()) {
                                wxGroupItem.textTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.text_title));
                        } else {
                                wxGroupItem.textTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.red_bg_2));
                        }
                }
        }

        /**
         * Empties the invite caption when an inviter exists or the teacher-recommendation
         * conditions hold. Otherwise it shows the no-inviter note.
         */
        private void refreshInviteText() {
                if (hasInviter || (AppComponents.getVipInfo().isTeacherRecommendOpen() && SelfProfileManager.getInstance().canRecommendTeacher())) {
                        inviteItem.textTitleExtra.setText("");
                } else {
                        inviteItem.textTitleExtra.setText(
                                "(" + getString(R.string.user_has_no_inviter) + ")");
                }
        }

        /**
         * Monthly or yearly purchases show the bought text, and monthly takes precedence with the
         * no-expiry string. A timed VIP shows the expiry and renew texts. Everyone else sees the
         * not-VIP text.
         */
        private void refreshVipStatus() {
                VipStatus status = userInfo.getVipInfo();
                if (status.isMonthly()
				|| status.isBuyYearVip()) {
                    if (status.isMonthly()) {
                        vipBoughtText.setText(getString(R.string.vip_expiry_forever));
                    }
                    else {
                        // For a yearly purchase, the expiry value is formatted into the validity
                        // string.
                        vipBoughtText.setText(getString(R.string.vip_validate_days, status.getExpiry()));
                    }
                        vipBoughtText.setVisibility(View.VISIBLE);
                        notVipText.setVisibility(View.GONE);
                        expireText.setVisibility(View.GONE);
                        renewText.setVisibility(View.GONE);
                } else if (status.isTimedVip()) {
                        expireText.setText(getString(R.string.vip_expiry_days, status.getExpiry()));
                        expireText.setVisibility(View.VISIBLE);
                        renewText.setVisibility(View.VISIBLE);
                        vipBoughtText.setVisibility(View.GONE);
                        notVipText.setVisibility(View.GONE);
                } else {
                        notVipText.setVisibility(View.VISIBLE);
                        expireText.setVisibility(View.GONE);
                        renewText.setVisibility(View.GONE);
                        vipBoughtText.setVisibility(View.GONE);
                }
        }

        private void refreshIcons() {
                // Each tile icon is decoded at 40 dp square. The same list is cleared in
                // clearIcons, so a new tile here needs a matching entry there.
                int iconSize = DisplayUtil.dpToPx(40.0f, this);
                wxItem.imgIcon.setImageBitmap(
                        AppComponents.getImageLoader()
                                .loadBitmap(R.drawable.icon_read_user_wx, iconSize
                                        , iconSize));

                inviteItem.imgIcon.setImageBitmap(
                        AppComponents.getImageLoader()
                                .loadBitmap(R.drawable.icon_read_user_invite, iconSize
                                        , iconSize));

                scoreItem.imgIcon.setImageBitmap(
                        AppComponents.getImageLoader()
                                .loadBitmap(R.drawable.icon_read_user_score, iconSize
                                        , iconSize));

                courseItem.imgIcon.setImageBitmap(
                        AppComponents.getImageLoader()
                                .loadBitmap(R.drawable.icon_read_user_course, iconSize
                                        , iconSize));

                productItem.imgIcon.setImageBitmap(
                        AppComponents.getImageLoader()
                                .loadBitmap(R.drawable.icon_read_user_product, iconSize
                                        , iconSize));

                collectionItem.imgIcon.setImageBitmap(
                        AppComponents.getImageLoader()
                                .loadBitmap(R.drawable.icon_read_user_collection, iconSize
                                        , iconSize));

                errorBookItem.imgIcon.setImageBitmap(AppComponents.getImageLoader()
                    .loadBitmap(R.drawable.icon_read_user_errbook, iconSize, iconSize));

                readReportItem.imgIcon.setImageBitmap(AppComponents.getImageLoader()
                        .loadBitmap(R.drawable.icon_read_user_read_report, iconSize, iconSize));

                questionItem.imgIcon.setImageBitmap(AppComponents.getImageLoader()
                    .loadBitmap(R.drawable.icon_read_user_question, iconSize, iconSize));

                if (vipActivityItem != null) {
                        vipActivityItem.imgIcon.setImageBitmap(AppComponents.getImageLoader()
                                .loadBitmap(R.drawable.icon_read_user_vip_activity, iconSize, iconSize));
                }
        }

        /**
         * Drops tile bitmaps when the activity stops. onStart reloads them through refreshIcons.
         */
        private void clearIcons() {
                wxItem.imgIcon.setImageBitmap(null);
                inviteItem.imgIcon.setImageBitmap(null);
                scoreItem.imgIcon.setImageBitmap(null);
                courseItem.imgIcon.setImageBitmap(null);
                productItem.imgIcon.setImageBitmap(null);
                collectionItem.imgIcon.setImageBitmap(null);
                errorBookItem.imgIcon.setImageBitmap(null);
                readReportItem.imgIcon.setImageBitmap(null);
                questionItem.imgIcon.setImageBitmap(null);
                if (vipActivityItem != null) {
                        vipActivityItem.imgIcon.setImageBitmap(null);
                }
        }

        @Override
        protected void registerListeners() {
                // Both registrations are undone in onDestroy.
                SelfProfileManager.getInstance().addListener(this);
                AppComponents.getAccountManager().addLogoutListener(this);

                vipContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @AutoClick
                        public void onClick(View v) {
                             ClickTracker.reportClick(v);
                             // Sends an extra event only for users who are already VIP, before
                             // opening the VIP profile screen.
                             if (SelfProfileManager.getInstance().isVip()) {
                                     ShareReport.reportEvent(ReadUserMeDetailActivity.this, "VIP_Page", "购买VIP后的用户页面进入");
                             }
                             VipProfileActivity.startFromContext(ReadUserMeDetailActivity.this, 1);
                             ShareReport.reportEvent(ReadUserMeDetailActivity.this, "Me_Page",
                                     "会员中心点击");
                        }
                });

                // Tile listeners live in bindClickListeners so rebuilds can reattach them. The
                // card listener is set once here because the card view is never recreated.
                bindClickListeners();
        }

        /**
         * Attaches handlers to the current tile instances. Each handler reports the click to
         * ClickTracker first, then logs an analytics event and navigates.
         */
        private void bindClickListeners() {

                scoreItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @AutoClick
                        public void onClick(View v) {
                                ClickTracker.reportClick(v);
                                ShareReport.reportEvent(TalkApplication.getInstance(), "Me_Page", "语音打分点击");
                                WebViewActivity.open(ReadUserMeDetailActivity.this, WebPage.kUserScoreGuidance.getUrl());
                        }
                });

                collectionItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @AutoClick
                        public void onClick(View v) {
                                ClickTracker.reportClick(v);
                                ShareReport.reportEvent(TalkApplication.getInstance(), "Me_Page", "我的收藏点击");
                                ProductPlayListActivity.openCollections(ReadUserMeDetailActivity.this);
                        }
                });

                errorBookItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @AutoClick
                        public void onClick(View v) {
                                ClickTracker.reportClick(v);
                                WebViewActivity.open(ReadUserMeDetailActivity.this, WebPage.kErrorBook.getUrl());
                                ShareReport.reportEvent(ReadUserMeDetailActivity.this, "Me_Page", "我的错题本点击");
                        }
                });
		
		// Stores the reading-report flag in prefs before opening the report page.
		readReportItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @AutoClick
                        public void onClick(View v) {
                                ClickTracker.reportClick(v);
				AppComponents.getPrefs().edit().putBoolean("reading_report_tip", true).apply();
                                WebViewActivity.open(ReadUserMeDetailActivity.this, WebPage.kReadReport.getUrl());
                                ShareReport.reportEvent(ReadUserMeDetailActivity.this, "Me_Page", "我的阅读报告点击");
                        }
                });

                inviteItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @AutoClick
                        public void onClick(View v) {
                                ClickTracker.reportClick(v);
                                ShareReport.reportEvent(TalkApplication.getInstance(), "Me_Page", "推荐给好友点击");
                                // Sets both flags so onResume refetches the referral reward and
                                // the profile when the user returns.
                                inviteClicked = true;
                                needRefresh = true;
                                // The URL is read from online config under a key chosen by the
                                // same teacher-recommendation test, with the matching WebPage URL
                                // as the default. A source parameter is then appended.
                                String inviteUrlKey = "app_invite_url";
                                WebPage invitePage = WebPage.kInvitePage;
                                if (AppComponents.getVipInfo().isTeacherRecommendOpen() && SelfProfileManager.getInstance().canRecommendTeacher()) {
                                        inviteUrlKey = "invite_teacher_url";
                                        invitePage = WebPage.kInviteTeacherPage;
                                }
                                String url = AppComponents.getOnlineConfig().getStringOrDefault(inviteUrlKey,
                                        invitePage.getUrl());
                                url = WebPage.appendSourceParam(url);
                                WebViewActivity.open(ReadUserMeDetailActivity.this, url);
                        }
                });

                productItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @AutoClick
                        public void onClick(View v) {
                                ClickTracker.reportClick(v);
                                ShareReport.reportEvent(TalkApplication.getInstance(), "Me_Page", "我的作品点击");
                                ReadUserProductActivity.open(ReadUserMeDetailActivity.this);
                        }
                });

                wxItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @AutoClick
                        public void onClick(View v) {
                                ClickTracker.reportClick(v);
                                ShareReport.reportEvent(TalkApplication
                                        .getInstance(), "Me_Page", "关注星芽点击");
                                WebViewActivity.open(ReadUserMeDetailActivity.this, WebPage.kUserWXFollow.getUrl());
                                // Flags a profile refresh so the WeChat bound or unbound caption
                                // updates on return.
                                needRefresh = true;
                        }
                });

                // This listener is set on the help grid container rather than on a single tile.
                helpContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @AutoClick
                        public void onClick(View v) {
                                ClickTracker.reportClick(v);
                                ShareReport.reportEvent(TalkApplication.getInstance(), "Me_Page", "常见问题点击");
                                WebViewActivity.open(ReadUserMeDetailActivity.this, WebPage.kUserQuestion.getUrl());
                        }
                });

                courseItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @AutoClick
                        public void onClick(View v) {
                                ClickTracker.reportClick(v);
                                // Official kid accounts launch the course app, or start its
                                // download if it is not installed. Other users follow the
                                // configured route, or a built-in route when the config value is
                                // empty.
                                if (userInfo != null && userInfo.isOfficialKid()) {
                                        if (CourseAppLauncher.isInstalled(ReadUserMeDetailActivity.this)) {
                                                CourseAppLauncher.launch(ReadUserMeDetailActivity.this);
                                        } else {
                                                CourseAppLauncher.download(ReadUserMeDetailActivity.this);
                                        }
                                } else {
                                        String route = AppComponents.getOnlineConfig()
                                                .getString("page_me_course_url");
                                        if (TextUtils.isEmpty(route)) {
                                                route = "/web?url=https%3a%2f%2fwww" +
                                                        ".kidsreading.example%2fklian%2fweb%2fdist%2fkid%2fmobile%2ffreecourse%2ffreecourse_application.html%3fchannel%3d10016";
                                        }
                                        Router.getInstance().open(ReadUserMeDetailActivity.this, route);
                                }
				// Records a per-user course click flag in prefs and flags a profile refresh.
				needRefresh = true;
				AppComponents.getPrefs().edit().putBoolean("me_click_course" + AppComponents.getAccountManager().getUid(), true).apply();
                                ShareReport.reportEvent(ReadUserMeDetailActivity.this, "Me_Page", "我的外教课点击");
                        }
                });

                if (vipActivityItem != null) {
                        vipActivityItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                @AutoClick
                                public void onClick(View view) {
                                        ClickTracker.reportClick(view);
                                        ShareReport.reportEvent(ReadUserMeDetailActivity.this, "Me_Page", "0元享终身VIP点击");
                                        // Opens the configured route, or a built-in default. It
                                        // then stores this user's click flag and turns the title
                                        // to the normal color at once, without waiting for a
                                        // refresh.
                                        Router.getInstance().open(ReadUserMeDetailActivity.this,
                                                AppComponents.getOnlineConfig().getStringOrDefault("free_vip_activity",
                                                        "/web?url=https%3A%2F%2Ftest.kidsreading.example%2Fklian%2Fweb%2Fdist%2Fm%2Freading%2Ffree-order.html"));
                                        markVipActivityClicked();
					vipActivityItem.textTitle.setTextColor(android.support.v4.content.ContextCompat.getColor(ReadUserMeDetailActivity.this, R.color.text_title));
                                }
                        });

                }

                if (wxGroupItem != null) {
                        wxGroupItem.setOnClickListener(new View.OnClickListener() {
                                @Override
                                @AutoClick
                                public void onClick(View view) {
                                        ClickTracker.reportClick(view);
                                        // Uses the id and token stored by onMenuShown, stores this
                                        // user's click flag, and recolors the title right away.
                                        WeChatHelper.launchMiniProgram(ReadUserMeDetailActivity.this,
                                                groupId, groupToken);
                                        markWxGroupClicked();
                                        refreshWxGroupColor();
                                        ShareReport.reportEvent(ReadUserMeDetailActivity.this,
                                                "Me_Page",
                                                "进微信群点击");
                                }
                        });
                }
        }

        @Override
        protected void onStart() {
                super.onStart();
                // Marks the notification entry keyed "me" as read each time the page becomes
                // visible.
                NotifyCache.getInstance().markRead("me");
                // Restores the bitmaps that clearIcons dropped in onStop.
                refreshIcons();
        }

        @Override
        protected void onStop() {
                super.onStop();
                clearIcons();
        }

        @Override
        protected void onDestroy() {
                super.onDestroy();
                SelfProfileManager.getInstance().removeListener(this);
                AppComponents.getAccountManager().removeLogoutListener(this);
        }

        @Override
        public void onProfileChanged() {
                loadHeader();
        }

        @Override
        public void onAvatarClick() {
                if (userInfo == null) {
                        return;
                }
                ShareReport.reportEvent(this, "Me_Page", "相册按钮点击");
                ServicerPhotoActivity.openServicerPhotos(this, new UserInfo(userInfo));
        }

        @Override
        protected void onNavBarRightViewClick() {
                mNavBar.setRightBadgeVisible(false);
                AppComponents.getPrefs().edit().putBoolean("birthday_guide", true).apply();
                ShareReport.reportEvent(this, "Me_Page", "设置按钮点击");
                SettingsActivity.openByRoute((Context) this, inviter);

        }

        @Override
        public void onLogout() {
                needRefresh = true;
        }


        @Override
        public void onEventMainThread(EnumValue event) {
                super.onEventMainThread(event);
                if (ProductManager.ProductEvent.ProductRecordFinish == event.getType()) {
                        needRefresh = true;
                } else if (PlaylistApi.CollectEvent.kCollectChange == event.getType()) {
                        needRefresh = true;
                } else if (ProductManager.ProductEvent.ProductDeleteFinish == event.getType()) {
                        needRefresh = true;
                } else if (WechatBindManager.BindEvent.BindSucc == event.getType()) {
                        needRefresh = true;
                } else if (AchievementManager.ExpEventType.ExchangeCommodity
                        == event.getType()) {
                        needRefresh = true;
                } else if (event.getType() == MainActivity.TabEvent.SCREEN_CONFIG_CHANGE) {
                        refreshAll();
                }

        }

        @Override
        protected void onResume() {
                super.onResume();
                if (needRefresh) {
                        SelfProfileManager.getInstance().refresh();
                }
                if (inviteClicked) {
                        ReferralRequests.fetchReferReward(this);
                }
                // The settings badge mirrors AppUpdater's badge state on every resume.
                if (AppUpdater.getInstance().isBadgeShown()) {
                        mNavBar.setRightBadgeVisible(true);
                } else {
                        mNavBar.setRightBadgeVisible(false);
                }
                needRefresh = false;
                inviteClicked = false;

                // The header's scholarship entry is reloaded on every resume.
                loadHeaderVipInfo();

                ShareReport.reportEvent(this, "Me_Page", "页面进入");

        }

        /**
         * Does nothing without VIP. Otherwise it fetches a new-user coupon for the "profile"
         * source and shows the prompt dialog only the first time, because the check itself records
         * that the dialog was shown.
         */
        private void checkVipPrompt() {
                if (!AppComponents.getVipInfo().isVipEnabled()) {
                        return;
                }
                VipApi.fetchNewUserCoupon("profile", new VipApi.NewUserCouponCallback() {
                        @Override
                        public void onCoupon(final String title,
                                             final String actionUrl, final String deadline) {
                                if (!isVipPromptShown()) {
                                        VipFreshPromptDlg.show(ReadUserMeDetailActivity.this
                                                , title, deadline, actionUrl);
                                }
                        }
                });
        }

        /**
         * Fetches a guide card of the configured type. A card with an empty route or picture, or a
         * failed fetch, hides the banner and removes its click listener. Otherwise the picture is
         * loaded and a tap opens the card's route.
         */
        private void loadBannerImage() {
                GuideCardApi.fetch(AppComponents.getVipInfo().getGuideCardType(),
                        new GuideCardApi.GuideCardListener() {
                                @Override
                                public void onSuccess(final GuideCard guideCard) {
                                        if (TextUtils.isEmpty(guideCard.getRoute())
                                                || TextUtils.isEmpty(guideCard.getPic())) {
                                                vipInviteImage.setOnClickListener(null);
                                                vipInviteImage.setVisibility(View.GONE);
                                                return;
                                        }
                                        AppComponents.getImageLoader()
                                                .loadImage(guideCard.getPic(), vipInviteImage);
                                        vipInviteImage.setVisibility(View.VISIBLE);
                                        vipInviteImage.setOnClickListener(
                                                new View.OnClickListener() {
                                                        @Override
                                                        @AutoClick
                                                        public void onClick(View v) {
                                                                ClickTracker.reportClick(v);
                                                                ShareReport.reportEvent(ReadUserMeDetailActivity.this, "Me_Page", "送好友VIP点击");
                                                                Router.getInstance()
                                                                        .open(ReadUserMeDetailActivity.this, guideCard.getRoute());
                                                        }
                                        });

                                }

                                @Override
                                public void onFail() {
                                        vipInviteImage.setOnClickListener(null);
                                        vipInviteImage.setVisibility(View.GONE);
                                }
                        });
        }

        // Returns whether the prompt was already shown and marks it as shown
        private boolean isVipPromptShown() {
                // This key has no user id suffix, unlike the click flags below, so one stored flag
                // covers every account.
                if (AppComponents.getPrefs().getBoolean("me_vip_prompt", false)) {
                        return true;
                } else {
                        AppComponents.getPrefs().edit().putBoolean("me_vip_prompt", true)
                                .apply();
                        return false;
                }
        }

        /**
         * The key is suffixed with the account uid, so each account keeps its own flag. For
         * example, uid 42 reads "user_vip_activity_click42".
         */
        private boolean isVipActivityClicked() {
                return AppComponents.getPrefs().getBoolean("user_vip_activity_click"
                        + AppComponents.getAccountManager().getUid(), false);
        }

        private void markVipActivityClicked() {
                AppComponents.getPrefs().edit()
                        .putBoolean("user_vip_activity_click"
                                + AppComponents.getAccountManager().getUid(), true).apply();
        }

        /**
         * Uses the same per-uid key pattern as the VIP activity flag, under the "click_wx_group"
         * prefix.
         */
        private boolean isWxGroupClicked() {
                return AppComponents.getPrefs()
                        .getBoolean("click_wx_group" + AppComponents.getAccountManager().getUid(),
                                false);
        }

        private void markWxGroupClicked() {
                AppComponents.getPrefs().edit()
                        .putBoolean("click_wx_group" + AppComponents.getAccountManager().getUid(),
                                true).apply();
        }

        @Override
        public void onRewardLoaded(UserInfo inviterInfo, String inviteText) {
                if (inviterInfo != null) {
                        hasInviter = true;
                } else {
                        hasInviter = false;
                }
                this.inviter = inviteText;
                refreshInviteText();
        }

        @Override
        public void onError(String reason) {
                hasInviter = false;
                refreshInviteText();
                inviteClicked = true;
        }

        /**
         * With VIP off, the header's scholarship entry is hidden using zero and empty values.
         * Otherwise the entry is fetched and shown, with a null check on the header in both paths.
         */
        private void loadHeaderVipInfo() {
                if (!AppComponents.getVipInfo().isVipEnabled()) {
                        if (headerView != null) {
                                headerView.showScholarship(false, 0, "", "");
                        }
                        return;
                }
                ScholarshipEntryLoader.fetchEntry(new ScholarshipEntryLoader.EntryCallback() {
                        @Override
                        public void onEntryLoaded(boolean active, int balance, String rightsText, String buyText) {
                                if (headerView != null) {
                                        headerView.showScholarship(active, balance, rightsText, buyText);
                                }
                        }
                });
        }
}
