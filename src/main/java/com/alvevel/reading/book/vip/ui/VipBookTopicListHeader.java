/*
 * Header view above the VIP topic list holding a rotating banner and one of two membership cards:
 * a plain card and one with an extra reminder line. Child views are injected by ButterKnife in
 * onFinishInflate, so the view must be inflated from XML before its other methods are called.
 * showVipCard picks the card by whether a reminder text is present. Both cards load the account
 * avatar, fill their texts, open the given route on click and then notify the optional
 * OnHeaderActionListener. The banner is configured from an AdvertListRequest and switched between
 * portrait and landscape modes.
 */
package com.alvevel.reading.book.vip.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.route.Router;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.widget.BannerView;
import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.R;
import com.alvevel.reading.advert.AdvertListRequest;

/**
 * VIP 主题列表头部：横幅与会员入口卡片
 */
public class VipBookTopicListHeader extends LinearLayout {

    /**
     * Optional; clicks on either card call onAction whether or not a route was opened.
     */
    private OnHeaderActionListener listener;

    @BindView(R.id.bv_banner)
    BannerView bvBanner;
    @BindView(R.id.vg_vip)
    View vgVip;
    @BindView(R.id.text_vip_button)
    TextView textVipButton;
    @BindView(R.id.img_avator)
    ImageView imgAvator;
    @BindView(R.id.text_vip_desc)
    TextView textVipDesc;
    @BindView(R.id.vg_vip_with_remind)
    View vgVipWithRemind;
    @BindView(R.id.text_vip_button_with_remind)
    TextView textVipButtonWithRemind;
    @BindView(R.id.img_avator_with_remind)
    ImageView imgAvatorWithRemind;
    @BindView(R.id.text_vip_desc_with_remind)
    TextView textVipDescWithRemind;
    @BindView(R.id.text_vip_remind)
    TextView textVipRemind;
    @BindView(R.id.view_divider)
    View viewDivider;

    public VipBookTopicListHeader(Context context) {
        super(context);
    }

    public VipBookTopicListHeader(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VipBookTopicListHeader(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VipBookTopicListHeader(Context context, AttributeSet attrs, int defStyleAttr,
                                  int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Injects the @BindView fields through the generated binding; until this runs every bound
        // field is null.
        ButterKnife.bind(this);

    }

    public void setOnClickViewListner(OnHeaderActionListener listener){
        this.listener = listener;
    }

    /**
     * Hides both cards and the divider; the banner is left as it is.
     */
    public void hideVipViews(){
        vgVip.setVisibility(GONE);
        vgVipWithRemind.setVisibility(GONE);
        viewDivider.setVisibility(GONE);
    }

    /**
     * Example: a null or empty remind hides the reminder card and shows the plain one, while any
     * other text hides the plain card instead. The divider is shown in both cases.
     */
    public void showVipCard(String description, String remind, final String route, String btnTitle){
        viewDivider.setVisibility(VISIBLE);
        if(TextUtils.isEmpty(remind)){
            vgVipWithRemind.setVisibility(GONE);
            showVip(description, route, btnTitle);
        }else{
            vgVip.setVisibility(GONE);
            showVipWithRemind(description, remind, route, btnTitle);
        }
    }

    /**
     * Called directly, this shows only the plain card and leaves the reminder card and the divider
     * unchanged.
     */
    public void showVip(String description, final String route, String btnTitle){
        vgVip.setVisibility(VISIBLE);
        AppComponents.getImageLoader().loadAvatar(
                AppComponents.getAccountManager().getAvatarUrl(),
                imgAvator, R.drawable.default_avatar);
        textVipDesc.setText(description);
        textVipButton.setText(btnTitle);
        vgVip.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                Activity activity = ActivityHelper.getActivity(VipBookTopicListHeader.this);
                // The route opens only when it is non-empty and the hosting activity is not
                // destroyed; the listener still runs otherwise.
                if(!TextUtils.isEmpty(route)
                        && !BaseActivity.isDestroy(activity)){
                    Router.getInstance().open(activity, route);
                }
                if(listener != null){
                    listener.onAction();
                }
            }
        });
    }

    /**
     * Same as showVip but for the reminder card, which also fills the reminder text.
     */
    public void showVipWithRemind(String description, String remind,
                                  final String route, String btnTitle){
        vgVipWithRemind.setVisibility(VISIBLE);
        textVipRemind.setText(remind);
        AppComponents.getImageLoader().loadAvatar(
                AppComponents.getAccountManager().getAvatarUrl(),
                imgAvatorWithRemind, R.drawable.default_avatar);
        textVipDescWithRemind.setText(description);
        textVipButtonWithRemind.setText(btnTitle);
        vgVipWithRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                Activity activity = ActivityHelper.getActivity(VipBookTopicListHeader.this);
                if(!TextUtils.isEmpty(route)
                        && !BaseActivity.isDestroy(activity)){
                    Router.getInstance().open(activity, route);
                }
                if(listener != null){
                    listener.onAction();
                }

            }
        });
    }

    public void hideBanner() {
        bvBanner.setVisibility(GONE);
    }

    /**
     * Passes true in landscape; orientation is read from this view's context here, while setImage
     * reads it from the application instance.
     */
    public void refreshBannerMode() {
        bvBanner.setMode(!DisplayUtil.isPortrait(getContext()));
    }

    /**
     * A null request hides the banner and skips all setup; otherwise the banner is shown, rotates
     * every 5000 ms and gets its list and orientation mode.
     */
    public void setImage(AdvertListRequest request) {
        if (request == null) {
            bvBanner.setVisibility(GONE);
            return;
        }

        bvBanner.setVisibility(VISIBLE);
        bvBanner.setIntervalMillSeconds(5000);
        bvBanner.setAspectRatio(3.3482144f);
        bvBanner.setList(request);
        bvBanner.setMode(!DisplayUtil.isPortrait(TalkApplication.getInstance()));
    }

    /**
     * Callback fired after a card click, once any route has been opened.
     */
    public interface OnHeaderActionListener{
        void onAction();
    }

}
