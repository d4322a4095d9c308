/*
 * Profile header for a user detail page, filled from a UserProfileDetail. onFinishInflate looks up
 * the child views and hides the follow and chat buttons. bind then stores the user, the avatar
 * callback and the class flag, installs the click handlers and fills the views through setUser.
 * The handlers read the user field when tapped, so a later setUser changes which profile they act
 * on. Every handler first reports the tap to ClickTracker, and most then log a ShareReport event
 * before opening another screen. Follow and unfollow go through the app's follow manager and
 * update the shown counts locally.
 */
package com.alvevel.reading.user.detailpage;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.TimeFormatter;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.follow.FollowManager;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.ui.group.GroupApplyActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.message.chat.ChatItemData;
import cn.obvalia.talk.ui.my.account.InputPhoneNumberActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.ui.CommodityTopicListActivity;
import com.alvevel.reading.app.setting.SettingsActivity;
import com.alvevel.reading.classroom.ui.CreatedClassListActivity;
import com.alvevel.reading.user.profile.UserProfileDetail;
import com.alvevel.reading.user.followpage.ReadFollowListActivity;
import com.alvevel.reading.vip.ui.VipProfileActivity;
import com.alvevel.ui.widgets.NameWithVipTextView;

public class ReadUserHeaderView extends RelativeLayout {
    private TextView classNameView;
    private TextView classNumView;
    private ImageView classAvatarView;
    private TextView levelTitleView;
    private ImageView levelIconView;
    private ImageView avatarView;
    private ImageView vipIconView;
    private ImageButton likeButton;
    private ImageButton chatButton;
    private TextView fansCountView;
    private TextView followCountView;
    private TextView achievementDaysView;
    private NameWithVipTextView nameView;
    private TextView photoCountView;
    /**
     * The profile currently shown, or null. Handlers that need it return early while it is null,
     * and setUser replaces it.
     */
    private UserProfileDetail user;
    private AvatarClickListener listener;
    private View createdClassContainer;
    /**
     * Only controls the created-class section: setUser shows that section only when this is true
     * and the class count is nonzero.
     */
    private boolean showClasses;

    /**
     * Lets the hosting page decide what an avatar tap does; this view only forwards the tap.
     */
    public interface AvatarClickListener {
        void onAvatarClick();
    }

    public ReadUserHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadUserHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ReadUserHeaderView(Context context, AttributeSet attrs, int defStyleAttr,
                              int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ReadUserHeaderView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are looked up once, after XML inflation, so bind and setUser must not run
        // before this method has finished.
        avatarView = (ImageView) findViewById(R.id.user_header_imageView);
        vipIconView = (ImageView) findViewById(R.id.ivV);
        likeButton = (ImageButton) findViewById(R.id.user_header_likeButton);
        chatButton = (ImageButton) findViewById(R.id.user_header_chatButton);
        fansCountView = (TextView) findViewById(R.id.user_header_fansNTextView);
        followCountView = (TextView) findViewById(R.id.user_header_followNTextView);
        achievementDaysView = (TextView) findViewById(R.id.user_header_achievement_in_row_days);
        nameView = (NameWithVipTextView) findViewById(R.id.user_header_nameTextView);
        levelTitleView = (TextView) findViewById(R.id.tvLevelTitle);
        levelIconView = (ImageView) findViewById(R.id.imvLevel);
        photoCountView = (TextView) findViewById(R.id.tvPhotoCount);

        createdClassContainer = findViewById(R.id.vgCreatedClass);
        classNumView = (TextView) findViewById(R.id.tvClassNum);
        classAvatarView = (ImageView) findViewById(R.id.ivAvatar);
        classNameView = (TextView) findViewById(R.id.tvName);

        ((TextView) findViewById(R.id.user_header_fansTextView)).getPaint().setFakeBoldText(true);
        ((TextView) findViewById(R.id.user_header_followTextView)).getPaint().setFakeBoldText(true);
        // Both buttons start hidden, and setUser makes them visible only when the shown user is
        // not the signed-in account.
        likeButton.setVisibility(INVISIBLE);
        chatButton.setVisibility(INVISIBLE);
    }

    /**
     * The fields are stored before setListeners runs, because the handlers read user and listener
     * at tap time. Each call installs new listener objects, which replace those set on earlier
     * calls.
     */
    public void bind(UserProfileDetail user, final AvatarClickListener listener, boolean showClasses) {
        this.user = user;
        this.listener = listener;
        this.showClasses = showClasses;

        // Held in a final local so the anonymous handlers below can use it.
        final Context context = getContext();
        setListeners(context);
        setUser(user);
    }

    private void setListeners(Context context) {
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // With no user bound the tap does nothing, not even the visitor prompt, because
                // this check comes first.
                if (user == null) {
                    return;
                }
                // A visitor account is sent to phone registration instead of following.
                if (AppComponents.getAccountManager().isVisitor()) {
                    ShareReport.reportEvent(context, "Visitor_Version", "用户详情页点关注");
                    InputPhoneNumberActivity.openRegisterFromContext(context);
                    return;
                }
                // The clicked profile is captured, so the callbacks update that object even if
                // setUser shows another user before the request finishes.
                final UserProfileDetail clicked = user;
                // The current following flag picks the request: a followed user is unfollowed and
                // any other user is followed.
                if (user.isFollowing()) {
                    // The callbacks update the user captured at click time, and touch the views
                    // only while that user is still shown.
                    AppComponents.getFollowManager().unfollow(clicked.getId(), new FollowManager.FollowCallback() {
                        @Override
                        public void onSuccess(long uid, boolean isFollowed) {
                            clicked.setFollowing(false);
                            // The fans count is adjusted locally, not fetched again. For example,
                            // 10 fans become 9 after a successful unfollow.
                            clicked.setFansCount(clicked.getFansCount() - 1);
                            // This is reference equality: only the very object still held in user
                            // refreshes the button and the count.
                            if (user == clicked) {
                                likeButton.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_user_header_follow));
                                fansCountView.setText(String.valueOf(clicked.getFansCount()));
                            }
                        }

                        @Override
                        public void onFailure(long uid, boolean isFollowed, String reason) {
                            // On failure the server reason is shown, and the following flag and
                            // fans count stay as they were.
                            ToastUtil.show(reason);
                        }
                    });
                } else {
                    AppComponents.getFollowManager().follow(clicked.getId(), new FollowManager.FollowCallback() {
                        @Override
                        public void onSuccess(long uid, boolean isFollowed) {
                            ShareReport.reportEvent(context, "Profile_Page", "点击关注TA");
                            clicked.setFollowing(true);
                            // The local count rises by one, so 10 fans become 11.
                            clicked.setFansCount(clicked.getFansCount() + 1);
                            if (user == clicked) {
                                likeButton.setImageDrawable(context.getResources().getDrawable(R.drawable.icon_user_header_followed));
                                fansCountView.setText(String.valueOf(clicked.getFansCount()));
                            }
                            // The success toast appears even when another user is now shown; only
                            // the view updates depend on the check above.
                            ToastUtil.show(R.string.follow_success_tip);
                        }

                        @Override
                        public void onFailure(long uid, boolean isFollowed, String reason) {
                            ToastUtil.show(reason);
                        }
                    });
                }
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // Unlike the follow button, the visitor check comes before the user check, so a
                // visitor is prompted even when no user is bound.
                if (AppComponents.getAccountManager().isVisitor()) {
                    ShareReport.reportEvent(context, "Visitor_Version", "用户详情页点私信");
                    InputPhoneNumberActivity.openRegisterFromContext(context);
                    return;
                }
                if (user != null) {
                    ShareReport.reportEvent(context, "Profile_Page", "点击聊天");
                    // The chat screen is opened for the user bound at tap time.
                    ChatActivity.launch(context, new ChatItemData(user));
                }
            }
        });


        findViewById(R.id.user_header_fansLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (user == null) {
                    return;
                }
                // The tracking label depends on two things: whether this is the signed-in
                // account's own profile, and whether the host screen is ReadUserMeDetailActivity.
                // That gives three labels.
                if (user.getId() == AppComponents.getAccountManager().getUserId()) {
                    if (getContext() instanceof ReadUserMeDetailActivity) {
                        ShareReport.reportEvent(context, "Me_Page", "我的粉丝点击");
                    } else {
                        ShareReport.reportEvent(context, "Profile_Page", "粉丝点击（自己的）");
                    }
                } else {
                    ShareReport.reportEvent(context, "Profile_Page", "点击粉丝");
                }
                // Whichever label was logged, the fan list opens for the shown user's id.
                ReadFollowListActivity.openFansListByUrl(context, user.getId());
            }
        });

        findViewById(R.id.user_header_followLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (user == null) {
                    return;
                }
                if (user.getId() == AppComponents.getAccountManager().getUserId()) {
                    if (getContext() instanceof ReadUserMeDetailActivity) {
                        ShareReport.reportEvent(context, "Me_Page", "我的关注点击");
                    } else {
                        ShareReport.reportEvent(context, "Profile_Page", "关注的人点击（自己的）");
                    }
                } else {
                    ShareReport.reportEvent(context, "Profile_Page", "点击关注的人");
                }
                ReadFollowListActivity.openFollowListByUrl(context, user.getId());
            }
        });

        findViewById(R.id.vgAvatar).setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // When bind was given a null listener, an avatar tap is only tracked.
                if (listener != null) {
                    listener.onAvatarClick();
                }
            }
        });

        findViewById(R.id.tvMore).setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // The event is logged before the null check, so a tap counts even when no user is
                // bound.
                ShareReport.reportEvent(context, "Profile_Page", "点击更多");
                if (user == null) {
                    return;
                }
                // Opens the full group list. setUser shows this "more" link only when the class
                // count is above one.
                CreatedClassListActivity.openUserGroups(context, user.getId());
            }
        });

        findViewById(R.id.vgClass).setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                ShareReport.reportEvent(context, "Profile_Page", "点击班级");
                if (user == null) {
                    return;
                }
                // Opens the apply page for the first group in the user's list, which is the group
                // setUser shows in the class row.
                GroupApplyActivity.openFromContext(context, user.getGroups().get(0).getDialogId());
            }
        });

        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // Tapping the name opens settings only on the signed-in account's own profile.
                // Anyone else's name is only tracked.
                if (user != null && user.getId() == AppComponents.getAccountManager().getUserId()) {
                    SettingsActivity.openByRoute(context, "");
                }
            }
        });

        findViewById(R.id.head_levelContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                ShareReport.reportEvent(context, "Profile_Page", "等级标签点击");
                // The level page URL does not depend on the shown user, so no null check is needed
                // here.
                WebViewActivity.open(getContext(), WebPage.kUserMyLevel.getUrl());
            }
        });

        findViewById(R.id.user_header_checkin).setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                ShareReport.reportEvent(context, "Profile_Page", "连续打卡点击");
                if (user != null) {
                    // The check-in streak row shows getSellCount, and tapping it opens
                    // CommodityTopicListActivity for the shown user's id.
                    CommodityTopicListActivity
                            .start(context, user.getId());
                }
            }
        });

        // Taps on the name's VIP drawable are handled apart from taps on the text. They open
        // VipProfileActivity with the fixed argument 2, whoever is shown.
        nameView.setDrawableClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                VipProfileActivity.startFromContext(context, 2);
                ShareReport.reportEvent(getContext(), "Me_Page", "vip的logo点击");
            }
        });
    }


    /**
     * Public so the VIP decoration can be refreshed on its own. It reads the passed profile's vip
     * info, not the stored field.
     */
    public void setVip(UserProfileDetail user) {
        nameView.setIsVIP(user.getVipInfo().isVip());
    }


    /**
     * A null argument still replaces the stored user, so handlers stop acting. The views keep
     * whatever they last showed.
     */
    public void setUser(final UserProfileDetail user) {
        this.user = user;
        if (user == null) {
            return;
        }
        // A 2dp corner radius, converted to pixels for the avatar.
        int radius = DisplayUtil.dpToPx(2.0F, getContext());
        AppComponents.getImageLoader().loadAvatar(user.getAvatarUrl(),
                avatarView, R.drawable.default_avatar, -1, radius);
        // role 3 shows the "V" badge
        if (user.getRole() == 3) {
            vipIconView.setVisibility(VISIBLE);
            vipIconView.setImageResource(R.drawable.icon_v_big);
        } else {
            vipIconView.setVisibility(GONE);
        }

        // The icon is set on every bind to match the shown user's follow state.
        if (this.user.isFollowing()) {
            likeButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_user_header_followed));
        } else {
            likeButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_user_header_follow));
        }

        // setText replaces the whole name, so the age suffix appended below does not pile up
        // across repeated binds.
        nameView.setText(user.getName());
        nameView.getPaint().setFakeBoldText(true);
        setVip(user);

        // The level icon and title both come from getLevels. The title row is hidden when the
        // title is empty or null.
        AppComponents.getImageLoader().loadImage(user.getLevels().getTiny(), levelIconView);
        if (!TextUtils.isEmpty(user.getLevels().getTitle())) {
            levelTitleView.setVisibility(VISIBLE);
            levelTitleView.setText(user.getLevels().getTitle());
        } else {
            levelTitleView.setVisibility(GONE);
        }

        // Birth time is in seconds and is scaled to milliseconds. The long literal keeps the
        // product in long arithmetic. Users under 16 get their formatted age appended after three
        // spaces.
        if (TimeFormatter.getAgeYears(user.getBirthTime() * 1000L) < 16) {
            nameView.append("   " + TimeFormatter.formatAge(getContext(), user.getBirthTime() * 1000L));
        }
        // The follow and chat buttons appear only on other people's profiles. This method never
        // hides them again.
        if (user != null && AppComponents.getAccountManager().getUserId() != user.getId()) {
            likeButton.setVisibility(VISIBLE);
            chatButton.setVisibility(VISIBLE);
        }

        fansCountView.setText(String.valueOf(user.getFansCount()));
        followCountView.setText(Integer.toString(user.getFollowCount()));
        // The check-in streak view shows the sell count as a plain decimal number.
        achievementDaysView.setText(String.valueOf(user
                .getSellCount()));
        // The account's own profile shows a fixed label. Other profiles show a format string
        // filled with their photo count label.
        if (user.getId() == AppComponents.getAccountManager()
                .getUserId()) {
            photoCountView.setText(getContext().getString(R.string.activity_servicer_picture));
        } else {
            photoCountView
                    .setText(getContext().getString(R.string.activity_servicer_photo_count, user.getPhotoCountLabel()));
        }

        if (user.getClassCount() != 0 && showClasses) {
            createdClassContainer.setVisibility(VISIBLE);
            classNumView.setText(getContext().getString(R.string.created_class_num, user.getClassCount()));
            // Exactly one class hides the "more" link, and two or more show it.
            if (user.getClassCount() == 1) {
                findViewById(R.id.tvMore).setVisibility(GONE);
            } else {
                findViewById(R.id.tvMore).setVisibility(VISIBLE);
            }
            GroupInfo groupInfo = user.getGroups().get(0);
            // The class avatar gets a 1dp stroke in the divider colour, unlike the user avatar,
            // which gets a corner radius.
            int strokeWidth = DisplayUtil.dpToPx(1.0F, getContext());
            int color = getContext().getResources().getColor(R.color.color_divider);
            AppComponents.getImageLoader().loadAvatar(groupInfo.getAvatarUrl(), classAvatarView, R.drawable.default_avatar, color, strokeWidth);
            // The name and member count are joined as shown. For example, a group named Reading
            // with 12 members shows "Reading(12)".
            String name = groupInfo.getGroupName() + "(" + groupInfo.getMemberCount() + ")";
            classNameView.setText(name);
        } else {
            createdClassContainer.setVisibility(GONE);
        }
    }
}
