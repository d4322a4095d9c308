/*
 * An overlay dialog offering a shell paper that can still be opened. show inflates it into the
 * activity's root view with touch-dismiss turned off. Tapping the body spins the open icon and
 * sends an open request through HongbaoRequests. On success the dialog is dismissed: the detail
 * screen opens when the response says the user grabbed a share, and otherwise
 * ShellPaperNotReceivableDlg shows the returned data. On failure a toast appears and another tap
 * is allowed. The opening flag keeps a single request in flight.
 */
package com.alvevel.reading.shellpager.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;
import com.alvevel.reading.shellpager.HongbaoRequests;
import com.alvevel.reading.shellpager.model.ShellPaper;
import com.alvevel.reading.vip.model.VipStatus;
import com.alvevel.ui.anim.CenterRotateAnimation;
import com.alvevel.ui.widgets.NameWithVipTextView;
import com.alvevel.ui.widgets.NewStandardDlg;

public class ShellPaperReceivableDlg extends NewStandardDlg {
    @BindView(R.id.img_avator)
    ImageView imgAvator;
    @BindView(R.id.vg_body)
    View vgBody;
    @BindView(R.id.text_name)
    NameWithVipTextView textName;
    @BindView(R.id.text_desc)
    TextView textDesc;
    @BindView(R.id.text_detail)
    TextView textDetail;
    @BindView(R.id.img_decoration)
    ImageView imgDecoration;
    @BindView(R.id.img_open)
    ImageView imgOpen;
    @BindView(R.id.text_hb_desc)
    TextView textHbDesc;

    private UserInfo owner;
    private VipStatus vipInfo;
    private ShellPaper shellPaper;
    private String hbDesc;
    /**
     * True from the first body tap until a failure resets it; it blocks overlapping open requests
     * and animations.
     */
    private boolean opening;

    public ShellPaperReceivableDlg(@NonNull Context context) {
        super(context);
    }

    public ShellPaperReceivableDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ShellPaperReceivableDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static void show(Activity activity, ShellPaper shellPaper,
                            UserInfo owner, VipStatus vipInfo, String desc) {

        if (BaseActivity.isDestroy(activity)) {
            return;
        }
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }

        ViewGroup vgRoot = ActivityHelper.getRootView(activity);
        if (vgRoot == null) {
            return;
        }
        // Inflated detached so setData can fill the views before addView. Touch-dismiss is
        // disabled for this dialog, unlike the not-receivable one.
        ShellPaperReceivableDlg dlg = (ShellPaperReceivableDlg) (LayoutInflater.from(activity).inflate(R.layout.dlg_shell_pager_receivable, vgRoot, false));
        dlg.setData(shellPaper, owner, vipInfo, desc);
        dlg.setDimissOnTouch(false);
        vgRoot.addView(dlg);
    }

    @Override
    public void handleScreenChange(Activity activity) {
        // Rebuilds from the stored fields; hbDesc is the desc originally passed to show.
        show(activity, shellPaper, owner, vipInfo, hbDesc);
    }

    private void setData(ShellPaper shellPaper, UserInfo owner,
                         VipStatus vipStatus, String desc) {
        this.shellPaper = shellPaper;
        this.owner = owner;
        this.vipInfo = vipStatus;
        this.hbDesc = desc;
        initView();
    }

    private void initView() {
        // Sizes come from the display width. On a 1080 px display the avatar is 1080*0.16 = 172.8,
        // truncated to 172 px, and the open icon is a third of the width, 360 px.
        int avatarSize = (int) (DisplayUtil.getDisplayWidth(getContext()) * 0.16f);
        int openIconSize = (int) (DisplayUtil.getDisplayWidth(getContext()) * 0.33333334f);
        imgAvator.getLayoutParams().width = avatarSize;
        imgAvator.getLayoutParams().height = avatarSize;
        imgOpen.getLayoutParams().width = openIconSize;
        imgOpen.getLayoutParams().height = openIconSize;
        AppComponents.getImageLoader().loadImage(owner.getAvatar(), imgAvator, R.drawable.default_avatar);
        textName.setText(owner.getName());
        textName.setIsVIP(vipInfo.isVip());
        textDesc.setText(shellPaper.getWishText());
        AppComponents.getImageLoader().loadLocalImage(R.drawable.shell_paper_dlg_decoration, imgDecoration);
        textHbDesc.setText(hbDesc);
        AppComponents.getImageLoader().loadLocalImage(R.drawable.icon_shell_paper_open, imgOpen);
        vgBody.setBackgroundDrawable(new BitmapDrawable(AppComponents.getImageLoader().getBitmap(getContext(), R.drawable.bg_shell_paper)));
    }

    @OnClick(R.id.vg_body)
    public void startOpen() {
        // Ignored while a request is in flight.
        if (opening) {
            return;
        }
        opening = true;

        // Before layout the icon reports a size of 0, so a 125 dp fallback supplies the pivot. The
        // pivot is the icon's centre, so a 250 px icon turns about (125, 125).
        int defaultSize = DisplayUtil.dpToPx(125, getContext());
        int width = imgOpen.getWidth() == 0 ? defaultSize : imgOpen.getWidth();
        int height = imgOpen.getHeight() == 0 ? defaultSize : imgOpen.getHeight();
        CenterRotateAnimation rotateAnimation= new CenterRotateAnimation(
                0.0f, 360.0f, width / 2, height / 2);
        rotateAnimation.setInterpolator(new LinearInterpolator());
//旋转持续时间（0.5s）
        rotateAnimation.setDuration(500);
//设定循环旋转
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        // Keeps spinning until one of the callbacks clears it.
        imgOpen.startAnimation(rotateAnimation);

        ShareReport.reportEvent(getContext(), "Shell_Packet", "开红包点击");
        HongbaoRequests.openHongbao(shellPaper.getId(), new HongbaoRequests.CheckCallback() {
            @Override
            public void onSuccess(ShellPaper openedPaper, VipStatus openedVipInfo, UserInfo openedOwner, String desc) {
                Activity activity = ActivityHelper.getActivity(ShellPaperReceivableDlg.this);
                // Removal is skipped when no activity is found for this view.
                if (activity != null) {
                    ShellPaperReceivableDlg.this.dismissView(false);
                }

                imgOpen.clearAnimation();
                // hasMyGrabbed picks the outcome. A grabbed share leads to the detail screen with
                // the last argument true; otherwise the desc from the response goes to the
                // not-receivable dialog.
                if (openedPaper.hasMyGrabbed()) {
                    ShareReport.reportEvent(getContext(), "Shell_Packet", "发红包成功");
                    ShellPaperDetailActivity.start(activity, openedOwner, openedVipInfo, openedPaper, true);
                }else {
                    ShellPaperNotReceivableDlg.show(activity, openedPaper, openedOwner, openedVipInfo, desc);
                }
            }

            @Override
            public void onFailure(String reason) {
                // Clears opening so the body can be tapped again; the dialog stays shown.
                ToastUtil.show(reason);
                imgOpen.clearAnimation();
                opening = false;
            }
        });
    }

    @OnClick(R.id.text_detail)
    public void openDetail() {
        Activity activity = ActivityHelper.getActivity(this);
        if (activity != null) {
            ShellPaperDetailActivity.start(activity, owner, vipInfo, shellPaper, false);
        }
        dismiss();
    }
}
