/*
 * Renders the header of a shell paper detail screen: a banner whose height and background depend
 * on whether the current user grabbed any shells, the owner's avatar and name with VIP styling, a
 * line summarising grab progress, and a follow toggle. The views are injected in onFinishInflate,
 * so bindData and bindFollow must run after inflation. bindData stores the owner, which the avatar
 * click and the follow click both read later. bindFollow seeds the shared followed flag;
 * refreshFollowButton renders that flag and the follow callback updates it.
 */
package com.alvevel.reading.shellpager.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.follow.FollowManager;
import cn.obvalia.talk.common.track.ClickTracker;

import com.alvevel.reading.R;
import com.alvevel.reading.shellpager.model.ShellPaper;
import com.alvevel.reading.user.detailpage.ReadUserDetailActivity;
import com.alvevel.reading.vip.ui.VipProfileActivity;
import com.alvevel.ui.widgets.NameWithVipTextView;

public class ShellPaperDetailHead extends RelativeLayout {
    /**
     * Owner stored by bindData. It is replaced with an empty UserInfo when null, so later
     * getAvatar, getName and getId calls always have an object to read.
     */
    private UserInfo owner;
    @BindView(R.id.img_avator)
    ImageView imgAvator;
    @BindView(R.id.text_follow)
    TextView textFollow;
    @BindView(R.id.text_info)
    TextView textInfo;
    @BindView(R.id.text_name)
    NameWithVipTextView textName;
    @BindView(R.id.text_shell_count)
    TextView textShellCount;
    @BindView(R.id.text_get_desc)
    TextView textGetDesc;
    @BindView(R.id.vg_shell)
    View vgShell;

    /**
     * Follow state shown by the button. bindFollow seeds it, and only a successful follow request
     * flips it. It is read both to pick the request direction and to render the button.
     */
    private boolean followed;

    public ShellPaperDetailHead(Context context) {
        super(context);
    }

    public ShellPaperDetailHead(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShellPaperDetailHead(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ShellPaperDetailHead(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Fills the @BindView fields once the children exist; every bind method below relies on
        // these views being non-null.
        ButterKnife.bind(this);
    }

    /**
     * Fills every view except the follow button. A zero grab count hides the count and its caption
     * and uses the short banner; any other count is shown on the tall banner. It can be called
     * again to rebind, and the click handlers read the stored owner at click time.
     */
    public void bindData(ShellPaper shellPaper, boolean isVip, final UserInfo owner) {
        this.owner = owner;
        if (this.owner == null) {
            this.owner = new UserInfo();
        }
        int screenWidth = DisplayUtil.getScreenWidth(TalkApplication.getInstance());
        if (shellPaper.getMyGrabCount() == 0) {
            textShellCount.setVisibility(View.GONE);
            textGetDesc.setVisibility(View.GONE);
            // Keeps a 328:1500 aspect ratio. On a 1080 px screen, 1080*328 = 354240, and dividing
            // by 1500 gives 236.16, truncated to 236 px. The bitmap is scaled to exactly this
            // width and height.
            int height = (int) (screenWidth * 328 / 1500.f);
            vgShell.getLayoutParams().height = height;
            vgShell.setBackgroundDrawable(new BitmapDrawable(AppComponents.getImageLoader().getScaledBitmap(R.drawable.bg_shell_detail_short, screenWidth, height)));
        }else {
            textShellCount.setVisibility(View.VISIBLE);
            textGetDesc.setVisibility(View.VISIBLE);
            textShellCount.setText(String.valueOf(shellPaper.getMyGrabCount()));
            // Tall variant at 660:1500: a 1080 px screen gives 712800 / 1500 = 475.2, so 475 px.
            int height = (int) (screenWidth * 660 / 1500.f);
            vgShell.getLayoutParams().height = height;
            vgShell.setBackgroundDrawable(new BitmapDrawable(AppComponents.getImageLoader().getScaledBitmap(R.drawable.bg_shell_detail_large, screenWidth, height)));
        }

        AppComponents.getImageLoader().loadImage(this.owner.getAvatar(), imgAvator, R.drawable.default_avatar);
        textName.setText(getContext().getString(R.string.shell_owner_desc, this.owner.getName()));
        // Yellow needs both the flag passed in and the app-wide VIP info from AppComponents to
        // report VIP; the badge set below follows only the passed flag.
        if (isVip && AppComponents.getVipInfo().isVip()) {
            textName.setTextColor(ContextCompat.getColor(getContext(), R.color.main_yellow));
        } else {
            textName.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_33));
        }
        textName.setIsVIP(isVip);
        textName.setDrawableClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                VipProfileActivity.startFromContext(getContext(), 42);
            }
        });

        // Unequal grab and part counts mean parts remain. Multi-part example: with 3 of 5 parts
        // grabbed, holding 30 of 100 shells, shell_detail_info is formatted with 3, 5, 30 and 100.
        // Once all 5 parts are grabbed, only the part count and the total are shown.
        if (shellPaper.isSingle()) {
            if (shellPaper.getGrabCount() != shellPaper.getPartCount()) {
                textInfo.setText(getContext().getString(R.string.shell_detail_info_single_not_receive, shellPaper.getTotalShellCount()));
            } else {
                textInfo.setText(getContext().getString(R.string.shell_detail_info_single_received, shellPaper.getTotalShellCount()));
            }
        }else {
            if (shellPaper.getGrabCount() != shellPaper.getPartCount()) {
                textInfo.setText(getContext().getString(R.string.shell_detail_info, shellPaper.getGrabCount(), shellPaper.getPartCount(),
                        shellPaper.getGrabShellCount(), shellPaper.getTotalShellCount()));
            } else {
                textInfo.setText(getContext().getString(R.string.shell_detail_info_finish, shellPaper.getPartCount(), shellPaper.getTotalShellCount()));
            }
        }

        imgAvator.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ReadUserDetailActivity.openRoute(getContext(), ShellPaperDetailHead.this.owner.getId());
            }
        });
    }

    /**
     * Hides the button and attaches no listener when the paper's uid equals the signed-in user's
     * id. Otherwise a click requests the opposite of the current state for the owner stored by
     * bindData.
     */
    public void bindFollow(final ShellPaper paper, boolean hasFollowed) {
        if (paper.getUid() == AppComponents.getAccountManager().getUserId()) {
            textFollow.setVisibility(View.GONE);
            return;
        }
        followed = hasFollowed;
        textFollow.setOnClickListener(new OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View view) {
                ClickTracker.reportClick(view);
                AppComponents.getFollowManager().requestFollowChange(!followed, owner.getId(), new FollowManager.FollowCallback() {
                    @Override
                    public void onSuccess(long uid, boolean isFollowed) {
                        followed = isFollowed;
                        refreshFollowButton();
                    }

                    @Override
                    public void onFailure(long uid, boolean isFollowed, String error) {

                    }
                });
            }
        });
        refreshFollowButton();
    }

    /**
     * Always makes the button visible, which undoes a GONE set earlier for the user's own paper if
     * a later bind targets another user's paper.
     */
    private void refreshFollowButton() {
        textFollow.setVisibility(View.VISIBLE);
        if (followed) {
            textFollow.setText(R.string.already_followed);
            textFollow.setBackgroundResource(R.drawable.bg_gray_corner_25_with_boader);
            textFollow.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_99));
        } else {
            textFollow.setText(R.string.favourite);
            textFollow.setBackgroundResource(R.drawable.bg_corner_red_25);
            textFollow.setTextColor(Color.WHITE);
        }
    }
}
