/*
 * An overlay dialog telling the user that a shell paper cannot be received. It shows the owner's
 * avatar, the name with a VIP badge, a message passed in by the caller, and a link to the detail
 * screen. show inflates it into the activity's root view, and setData stores the four inputs.
 * handleScreenChange reuses those inputs to rebuild the dialog, and openDetail passes them on. Its
 * views are filled by ShellPaperNotReceivableDlg_ViewBinding.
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
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.ui.ActivityHelper;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.base.BaseActivity;

import com.alvevel.reading.R;
import com.alvevel.reading.shellpager.model.ShellPaper;
import com.alvevel.reading.vip.model.VipStatus;
import com.alvevel.ui.widgets.NameWithVipTextView;
import com.alvevel.ui.widgets.NewStandardDlg;

public class ShellPaperNotReceivableDlg extends NewStandardDlg {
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

    private UserInfo owner;
    private VipStatus vipInfo;
    private String desc;
    private ShellPaper shellPaper;

    public ShellPaperNotReceivableDlg(@NonNull Context context) {
        super(context);
    }

    public ShellPaperNotReceivableDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ShellPaperNotReceivableDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Does nothing if the activity is destroyed or has no root view. An embedded child activity is
     * swapped for its parent, so the overlay is attached to the root of the top-level window.
     */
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

        // Inflated with the root as parent for its layout params but not attached, so setData can
        // fill the views before addView shows it.
        ShellPaperNotReceivableDlg dlg = (ShellPaperNotReceivableDlg) (LayoutInflater.from(activity).inflate(R.layout.dlg_shell_paper_not_receivable, vgRoot, false));
        dlg.setData(shellPaper, owner, vipInfo, desc);
        vgRoot.addView(dlg);
    }

    /**
     * Rebuilds a new instance on the given activity from the stored fields.
     */
    @Override
    public void handleScreenChange(Activity activity) {
        show(activity, shellPaper, owner, vipInfo, desc);
    }

    private void setData(ShellPaper shellPaper, UserInfo owner,
                         VipStatus vipStatus, String desc) {
        this.owner = owner;
        this.vipInfo = vipStatus;
        this.desc = desc;
        this.shellPaper = shellPaper;
        initView();
    }

    /**
     * owner and vipInfo must be non-null because both are dereferenced here; desc is shown as-is.
     */
    private void initView() {
        AppComponents.getImageLoader().loadImage(owner.getAvatar(), imgAvator, R.drawable.default_avatar);
        textName.setText(owner.getName());
        textName.setIsVIP(vipInfo.isVip());
        textDesc.setText(desc);
        AppComponents.getImageLoader().loadLocalImage(R.drawable.shell_paper_dlg_decoration, imgDecoration);

        vgBody.setBackgroundDrawable(new BitmapDrawable(AppComponents.getImageLoader().getBitmap(getContext(), R.drawable.bg_shell_paper)));
    }

    /**
     * Opens the detail screen with the last argument false, then removes this overlay even when no
     * hosting activity is found.
     */
    @OnClick(R.id.text_detail)
    public void openDetail() {
        Activity activity = ActivityHelper.getActivity(this);
        if (activity != null) {
            ShellPaperDetailActivity.start(activity, owner, vipInfo, shellPaper, false);
        }
        dismissView(false);

    }
}
