/*
 * Header for the signed-in user's own "me" page. onFinishInflate looks up the children.
 * bindWithListener stores the user and avatar callback, installs the tap handlers and fills the
 * views through bindUser. The handlers read the user field at tap time, as in ReadUserHeaderView.
 * There are no follow or chat controls here. showScholarship is called on its own: it shows or
 * hides a scholarship entry, makes the whole header clickable or not, and sets the profile block's
 * width share to match.
 */
package com.alvevel.reading.user.detailpage;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.MoneyFormatter;
import cn.cydevex.util.TimeFormatter;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.share.WebPage;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.span.SpanUtils;
import cn.obvalia.talk.ui.web.WebViewActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.achievement.ui.CommodityTopicListActivity;
import com.alvevel.reading.app.setting.SettingsActivity;
import com.alvevel.reading.user.profile.UserProfileDetail;
import com.alvevel.reading.user.followpage.ReadFollowListActivity;
import com.alvevel.reading.vip.ui.VipProfileActivity;
import com.alvevel.ui.widgets.NameWithVipTextView;

public class ReadUserMeHeaderView extends ConstraintLayout {

    private ImageView avatarView, vipIconView, scholarshipIconView, levelIconView;
    private TextView fansCountView, followCountView, achieveCountView, scholarshipCountView, scholarshipDescView;
    private View fansContainer, followContainer, achieveContainer, levelContainer;
    private NameWithVipTextView nameView;
    private TextView levelDescView;
    private View profileContainer;
    private UserProfileDetail user;
    /**
     * Reuses the callback interface declared by the other header, so one page listener can serve
     * either header.
     */
    private ReadUserHeaderView.AvatarClickListener listener;

    public ReadUserMeHeaderView(Context context) {
        super(context);
    }

    public ReadUserMeHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadUserMeHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        // Children are resolved once after inflation, so bindWithListener must not run before this
        // point. These ids belong to a different layout from ReadUserHeaderView.
        super.onFinishInflate();
        avatarView = (ImageView) findViewById(R.id.img_avator);
        vipIconView = (ImageView) findViewById(R.id.img_v);

        nameView = (NameWithVipTextView) findViewById(R.id.text_user_name);
        levelIconView = (ImageView) findViewById(R.id.img_level);
        levelContainer = findViewById(R.id.vg_level);
        levelDescView = (TextView) findViewById(R.id.text_level_desc);
        profileContainer = findViewById(R.id.vg_profile);

        fansCountView = (TextView) findViewById(R.id.text_fans_count);
        fansContainer = findViewById(R.id.vg_fans);

        followCountView = (TextView) findViewById(R.id.text_follow_count);
        followContainer = findViewById(R.id.vg_follow);

        achieveCountView = (TextView) findViewById(R.id.text_achieve_count);
        achieveContainer = findViewById(R.id.vg_achieve);

        scholarshipIconView = (ImageView) findViewById(R.id.img_scholarship_entry);
        scholarshipCountView = (TextView) findViewById(R.id.text_scholarship_count);
        scholarshipDescView = (TextView) findViewById(R.id.text_scholarship_desc);
    }

    /**
     * Fields are stored first, then handlers are installed, then the views are filled. Each call
     * replaces the listener objects set by the previous call.
     */
    public void bindWithListener(UserProfileDetail user, String scholarshipUrl, final ReadUserHeaderView.AvatarClickListener listener) {
        this.user = user;
        this.listener = listener;

        final Context context = getContext();
        setListeners(context);

        bindUser(user, scholarshipUrl);
    }

    private void setListeners(Context context) {
        fansContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (user == null) {
                    return;
                }
                // Same three-way choice of tracking label as in the other header: own profile
                // inside ReadUserMeDetailActivity, own profile elsewhere, or someone else's.
                if (user.getId() == AppComponents.getAccountManager().getUserId()) {
                    if (getContext() instanceof ReadUserMeDetailActivity) {
                        ShareReport.reportEvent(context, "Me_Page", "我的粉丝点击");
                    } else {
                        ShareReport.reportEvent(context, "Profile_Page", "粉丝点击（自己的）");
                    }
                } else {
                    ShareReport.reportEvent(context, "Profile_Page", "点击粉丝");
                }
                // The fan list opens for the bound user's id, whichever label was logged.
                ReadFollowListActivity.openFansListByUrl(context, user.getId());
            }
        });

        followContainer.setOnClickListener(new View.OnClickListener() {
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

        // Here the avatar image itself takes the tap, not a surrounding container.
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                if (listener != null) {
                    listener.onAvatarClick();
                }
            }
        });

        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                // user is checked for null here, as in the fans and follow handlers.
                if (user == null) {
                    return;
                }
                // Settings open only when the bound user is the signed-in account.
                if (user.getId() == AppComponents.getAccountManager().getUserId()) {
                    SettingsActivity.openByRoute(context, "");
                }
            }
        });

        levelContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                ShareReport.reportEvent(context, "Profile_Page", "等级标签点击");
                // Opens the fixed level page URL, which does not depend on any user.
                WebViewActivity.open(getContext(), WebPage.kUserMyLevel.getUrl());
            }
        });

        achieveContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                ShareReport.reportEvent(context, "Profile_Page", "连续打卡点击");
                // The achievement row shows getSellCount and opens CommodityTopicListActivity for
                // the bound user.
                if (user != null) {
                    CommodityTopicListActivity
                            .start(context, user.getId());
                }
            }
        });

        nameView.setDrawableClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // Same fixed VipProfileActivity argument 2 as the other header's VIP drawable
                // handler.
                VipProfileActivity.startFromContext(context, 2);
                ShareReport.reportEvent(getContext(), "Me_Page", "vip的logo点击");
            }
        });
    }


    public void setVip(UserProfileDetail user) {
        nameView.setIsVIP(user.getVipInfo().isVip());
    }


    /**
     * A null user replaces the stored field and returns early, so the views keep their old
     * content.
     */
    public void bindUser(final UserProfileDetail user, String url) {
        this.user = user;
        if (user == null) {
            return;
        }
        AppComponents.getImageLoader().loadAvatar(user.getAvatarUrl(),
                avatarView, R.drawable.default_avatar, -1, DisplayUtil.dpToPx(2.0F, getContext()));
        // role 3 shows the "V" badge
        if (user.getRole() == 3) {
            vipIconView.setVisibility(VISIBLE);
            // This header uses the smaller icon_v drawable, where the other header uses
            // icon_v_big.
            vipIconView.setImageResource(R.drawable.icon_v);
        } else {
            vipIconView.setVisibility(GONE);
        }

        // setText resets the name each call, so the age suffix below is added at most once per
        // bind.
        nameView.setText(user.getName());
        setVip(user);

        AppComponents.getImageLoader().loadImage(user.getLevels().getTiny(), levelIconView);
        // The level title row is hidden when getLevels returns an empty or null title.
        if (!TextUtils.isEmpty(user.getLevels().getTitle())) {
            levelDescView.setVisibility(VISIBLE);
            levelDescView.setText(user.getLevels().getTitle());
        } else {
            levelDescView.setVisibility(GONE);
        }

        // Seconds are scaled to milliseconds in long arithmetic. Users under 16 get their
        // formatted age appended after three spaces.
        if (TimeFormatter.getAgeYears(user.getBirthTime() * 1000L) < 16) {
            nameView.append("   " + TimeFormatter.formatAge(getContext(), user.getBirthTime() * 1000L));
        }

        fansCountView.setText(String.valueOf(user.getFansCount()));
        followCountView.setText(Integer.toString(user.getFollowCount()));
        // The achievement count view shows the sell count as a plain decimal number.
        achieveCountView.setText(String.valueOf(user.getSellCount()));
    }

    /**
     * The entry is shown only when isScholarshipEnable is true and the app-wide VIP info from
     * AppComponents says VIP. That VIP check uses the app-wide info, not the bound user's vip
     * info. Every other case takes the hide branch.
     */
    public void showScholarship(boolean isScholarshipEnable, int scholarshipCount,
                                String scholarshipDesc, final String scholarshipUrl) {
        if (isScholarshipEnable && AppComponents.getVipInfo().isVip()) {
            scholarshipIconView.setVisibility(VISIBLE);
            scholarshipDescView.setVisibility(VISIBLE);
            scholarshipCountView.setVisibility(VISIBLE);
            scholarshipIconView.setImageBitmap(AppComponents.getImageLoader().loadBitmap(TalkApplication.getInstance(),
                    R.drawable.img_scholorship_entry));

            // The listener goes on the header itself, so taps that no child handler consumes open
            // the scholarship page.
            setOnClickListener(new OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    // The tap is logged before the checks. The page opens only when the URL is
                    // non-empty and the host activity is not destroyed.
                    Activity activity = ActivityHelper.getActivity(ReadUserMeHeaderView.this);
                    ShareReport.reportEvent(activity, "Me_Page", "奖学金提现点击");

                    if (!TextUtils.isEmpty(scholarshipUrl) && !BaseActivity.isDestroy(activity)) {
                        Router.getInstance().open(activity, scholarshipUrl);
                    }
                }
            });
            // The amount text is the yen symbol followed by the fixed-format amount.
            String count = MoneyFormatter.getYenSymbol()
                    + MoneyFormatter.formatMoneyFixed(scholarshipCount);
            // shrink the currency symbol to 11dp
            SpannableString countText = SpanUtils.applySize(0, MoneyFormatter.getYenSymbol().length(), count,
                    DisplayUtil.dpToPx(11.0F, TalkApplication.getInstance()));
            scholarshipCountView.setText(countText);
            scholarshipDescView.setText(scholarshipDesc);
            // The profile block takes half the header width to leave room for the scholarship
            // entry. The existing params object is changed in place.
            ConstraintLayout.LayoutParams profileParam = (ConstraintLayout.LayoutParams) profileContainer.getLayoutParams();
            profileParam.matchConstraintPercentWidth = 0.5f;
        } else {
            // The bitmap is cleared so the hidden icon does not keep the loaded image.
            scholarshipIconView.setImageBitmap(null);

            scholarshipIconView.setVisibility(GONE);
            scholarshipDescView.setVisibility(GONE);
            scholarshipCountView.setVisibility(GONE);
            // Removing the listener makes taps on the header background do nothing again.
            setOnClickListener(null);
            ConstraintLayout.LayoutParams profileParam = (ConstraintLayout.LayoutParams) profileContainer.getLayoutParams();
            // Without the scholarship entry, the profile block takes the full width.
            profileParam.matchConstraintPercentWidth = 1;
        }
    }
}
