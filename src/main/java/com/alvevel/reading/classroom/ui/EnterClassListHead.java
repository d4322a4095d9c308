/*
 * Header view with two image banners: after inflation it binds its child views, loads a bitmap
 * into each, and sends taps on them to navigation plus an analytics event. The invite arguments
 * live in fields set by setInviteInfo and are read only when the invite banner is tapped, so they
 * should be set before the user can tap it.
 */
package com.alvevel.reading.classroom.ui;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.ui.search.SearchClassActivity;
import cn.obvalia.talk.ui.utils.ShareReport;

import com.alvevel.reading.R;

public class EnterClassListHead extends ConstraintLayout {
    @BindView(R.id.img_search)
    ImageView imgSearch;
    @BindView(R.id.img_invite)
    ImageView imgInvite;

    /**
     * Passed through unchanged to the invite screen; they stay null and false until setInviteInfo
     * is called.
     */
    private String inviteAwardText;
    private boolean showAuth;

    public EnterClassListHead(Context context) {
        super(context);
    }

    public EnterClassListHead(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnterClassListHead(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding must come first, because it fills imgSearch and imgInvite, which are used just
        // below.
        ButterKnife.bind(this);
        imgSearch.setImageBitmap(AppComponents.getImageLoader().loadBitmap(getContext(),
                R.drawable.banner_enter_class_search));
        imgInvite.setImageBitmap(AppComponents.getImageLoader().loadBitmap(getContext(),
                R.drawable.banner_enter_class_invite));
    }

    public void setInviteInfo(String awardText, boolean showAuth) {
        this.inviteAwardText = awardText;
        this.showAuth = showAuth;
    }

    @OnClick(R.id.img_invite)
    public void gotoInvite() {
        // The cast requires this view to sit in an Activity context; any other context type throws
        // ClassCastException here.
        PhoneInviteTeacherActivity.createInviteGroup((Activity) getContext(), inviteAwardText,
                showAuth);
        ShareReport.reportEvent(getContext(), "Class_Hot", "搜索公里学校老师班级点击");
    }

    @OnClick(R.id.img_search)
    public void gotoSearch() {
        SearchClassActivity.openGroupSearch((Activity) getContext());
        ShareReport.reportEvent(getContext(), "Class_Hot", "输入班级邀请码点击");
    }
}
