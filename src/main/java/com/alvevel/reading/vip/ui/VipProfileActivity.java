/*
 * Runs the membership centre screen: it loads the benefit list model and shows either a
 * year-or-forever plan picker with price cards or a plain benefit list, depending on the user's
 * membership state. Rendering waits for two things, the model load reported to onLoadFinished and
 * the A/B configuration flagged by resourcesLoaded, and whichever finishes second calls
 * updateContent. Payment starts in startPayment, is sent to PayFlow by onConfirm, and an order
 * reaches onResult, which stores payOrder. The handler result, the WeChat return event, push
 * command 5015 and QR dismissal then each call checkDepositOrder with payOrder and payChannelType.
 * A confirmed order sets RESULT_OK and refreshes the profile, the model and the coupon, which
 * renders the page again.
 */
package com.alvevel.reading.vip.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cydevex.EnumValue;
import cn.cydevex.autoclick.AutoClick;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.data.list.DataLoader;
import cn.cydevex.data.list.DataSource;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.route.Router;
import cn.cydevex.data.Params;
import cn.cydevex.ui.ActivityHelper;
import cn.cydevex.ui.HtmlTextUtils;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.ui.widget.ObservableScrollView;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.MoneyFormatter;
import cn.cydevex.util.ToastUtil;
import cn.weldalor.push.message.PushMessageHandler;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ClickTracker;
import cn.obvalia.talk.ui.base.BaseActivity;
import cn.obvalia.talk.ui.utils.ShareBuilder;
import cn.obvalia.talk.ui.utils.ShareConfig;
import cn.obvalia.talk.ui.utils.ShareReport;
import cn.obvalia.talk.ui.utils.WeChatHelper;

import com.alvevel.reading.R;
import com.alvevel.reading.user.followpage.ReadFollowListActivity;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.util.ActivityUtils;
import com.alvevel.reading.util.abtest.AbTestManager;
import com.alvevel.reading.vip.model.GuideManager;
import com.alvevel.reading.vip.model.VipApi;
import com.alvevel.reading.vip.model.VipCoupon;
import com.alvevel.reading.vip.model.VipEquityList;
import com.alvevel.reading.vip.model.VipStatus;
import com.alvevel.reading.vip.pay.flow.PayFlow;
import com.alvevel.reading.vip.pay.order.PayEvent;
import com.alvevel.reading.vip.pay.order.PayOrder;
import com.alvevel.reading.vip.pay.order.PayResult;
import com.alvevel.reading.vip.pay.ui.QrPayDlg;
import com.alvevel.ui.span.TextSizeSpan;
import com.alvevel.ui.widgets.CornerImageView;
import com.alvevel.ui.widgets.StatusLabelTextView;
import com.alvevel.ui.widgets.hint.HintAttrBuilder;
import com.alvevel.ui.widgets.hint.HintTextView;
import com.alvevel.ui.widgets.hint.LeftMultiStyleAdapter;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Receives callbacks from the model, the scroll view, push messages, the friend-remind API, the
 * pay flow and the inflated pay sheet. initViews reads vipModel, which initData creates, so
 * initData must have run before the views are set up.
 */
public class VipProfileActivity extends BaseActivity implements DataSource.DataObserver, DataLoader.LoadListener, ObservableScrollView.ScrollViewListener, PushMessageHandler.MessageListener, VipApi.FriendRemindCallback, PayFlow.SheetStatusCallback, PayFlow.PayResultCallback, VGVipPay.PayListener {
    /**
     * Holds the plan type in vtype as well as the prices. selectForeverPay sets 0, selectYearPay
     * sets 1, and 2 is set when the profile or the loaded status reports isBuyYearVip.
     */
    private VipEquityList vipModel;
    private VipEquityAdapter payAdapter;
    /**
     * Set only by a successful onResult. The handler path and the WeChat-return path read its
     * order id without a null check, so they depend on an order having been stored first.
     */
    private PayOrder payOrder;
    /**
     * Taken from the intent extra "channel" (default 0) and passed to the model and to every
     * PayFlow pay call.
     */
    private int channel = 0;
    /**
     * Turns true when the A/B cases finish loading; onLoadFinished renders only after this.
     */
    private boolean resourcesLoaded;
    /**
     * The selected and unselected card backgrounds are loaded together by ensureBackgroundBitmaps.
     * Both cards share them and swap them on each selection.
     */
    private Bitmap selectedBgBitmap;
    private Bitmap unselectedBgBitmap;
    /**
     * Non-null only while the prompt sound exists; the completion listener or stopPromptSound
     * releases it and sets it back to null.
     */
    private MediaPlayer promptPlayer;
    private final IWXAPI wxApi = WXAPIFactory.createWXAPI(TalkApplication.getInstance(), null);
    /**
     * Channel code of the latest payment attempt: 1 from the handler result, 2 from the WeChat
     * return, 5 in onConfirm's branch without the WeChat app. The push and QR-close paths reuse
     * whatever value is current.
     */
    private int payChannelType;
    /**
     * Chosen payment method, WeChat by default; changed by the inline method rows and by
     * onPayTypeChanged from the pay sheet.
     */
    private boolean useWxPay = true;
    /**
     * Non-null while the scroll-to-friend animation runs, which blocks a second animation from
     * starting.
     */
    private Animator scrollAnimator;
    /**
     * Once set, updateContent never plays the prompt sound again for this activity instance.
     */
    private boolean promptPlayed = false;
    /**
     * Set when a coupon has been fetched and shown; it stops onBackPressed from scheduling the
     * free-trial dialog.
     */
    private boolean couponShown = false;

    private ObservableScrollView scrollContainer;
    private CornerImageView bannerView;
    private ImageView avatarView;
    private TextView vipDescView;
    private TextView deadlineView;
    private StatusLabelTextView vipStatusView;
    private HintTextView couponInfoView;
    private HintTextView bottomCouponView;
    private View itemsTitleView;
    private ImageView decorationLeftView;
    private ImageView decorationRightView;
    private ListView itemsListView;
    private ImageView bottomVipImage;
    private TextView vipPromptView;
    private TextView bottomActionView;
    private View vipActionView;
    private View refundNoticeView;

    /**
     * Stays null until the first startPayment(false) inflates payViewStub; onBackPressed checks it
     * before hiding the sheet.
     */
    private VGVipPay vipPayView;
    private ViewStub payViewStub;
    private View payContainer;
    private TextView confirmView;
    private View wxPayContainer;
    private View wxPayCheck;
    private View aliPayContainer;
    private View aliPayCheck;
    private View payWithYearContainer;
    private View yearPayContainer;
    private View foreverPayContainer;
    private ImageView yearSelectImage;
    private ImageView foreverSelectImage;
    private CornerImageView yearBgImage;
    private CornerImageView foreverBgImage;
    private TextView yearDescView;
    private TextView yearPriceView;
    private TextView foreverDescView;
    private TextView foreverPriceView;
    private InclineTextView foreverDiscountView;
    private TextView foreverRawPriceView;
    private TextView foreverDiscountAmountView;
    private View yearDividerView;
    private TextView payWithYearTitleView;
    private TextView bottomConfirmView;
    private FriendVipHead friendVipView;

    /**
     * Resolves the hosting Activity from any context and does nothing if none is found; it opens
     * the page without a request code.
     */
    public static void startFromContext(Context context, int channel){
        Activity activity = ActivityUtils.getActivity(context);
        if (activity == null) {
            return;
        }
        openMembershipCenter(activity, channel, 0);
    }

    /**
     * Opens the page through the router instead of an explicit intent. The channel goes into the
     * query (channel 3 gives "/picturebook/membercenter?channel=3") and the request code goes into
     * the params.
     */
    public static void openMembershipCenter(Activity activity, int channel, int requestCode) {
        Params params = new Params();
        params.put("request_code", requestCode);
        Router.getInstance().open(activity,
                String.format("/picturebook/membercenter?channel=%s", channel), params);
    }

    /**
     * Does nothing when membership info is unavailable. A positive request code starts the
     * activity for a result, so the caller sees the RESULT_OK set after a confirmed payment; zero
     * or less starts it plainly.
     */
    public static void launchWithChannel(Activity activity, int channel, int requestCode) {
        if (!AppComponents.getVipInfo().isAvailable()) {
            return;
        }
        Intent intent = new Intent(activity, VipProfileActivity.class);
        intent.putExtra("channel", channel);
        if (requestCode > 0) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    protected boolean initData() {
        ShareReport.reportEvent(this, "VIP_Page", "页面进入");
        channel = getIntent().getIntExtra("channel", 0);
        vipModel = new VipEquityList(channel);
        if (SelfProfileManager.getInstance().getProfile() != null) {
            if (SelfProfileManager.getInstance().getProfile().getVipInfo().isBuyYearVip()) {
                vipModel.setVtype(2);
            }
        }
        this.wxApi.registerApp(ShareConfig.getWeixinAppId());
        SelfProfileManager.getInstance().refreshProfile();
        VipApi.fetchFriendRemind(this);
        requestPayConfig();
        return true;
    }

    /**
     * Receives handler-based payment results on the thread that built the activity, normally the
     * main thread. Only what == 1 is handled, with the raw result string in obj.
     */
    @SuppressLint("HandlerLeak")
    private final Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    payChannelType = 1;
                    PayResult payResult = new PayResult((String) msg.obj);

                    String resultStatus = payResult.getResultStatus();

                    // Only status "9000" goes on to a server-side order check with payChannelType
                    // 1. "8000" shows the confirming toast without the failure dialog, and any
                    // other status shows the error toast and the retry dialog; both re-enable the
                    // pay buttons.
                    if (TextUtils.equals(resultStatus, "9000")) {
                        PayFlow.checkDepositOrder(VipProfileActivity.this, 1, payOrder.getOrderId(), payChannelType, VipProfileActivity.this);
                    } else {
                        if (TextUtils.equals(resultStatus, "8000")) {
                            ToastUtil.show(R.string.vip_pay_confirming);
                        } else {
                            ToastUtil.show(R.string.vip_pay_error);
                            showPayFailedPrompt();
                        }
                        resetPayButtons();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void getViews() {
        scrollContainer = findViewById(R.id.scrollContainer);
        bannerView = findViewById(R.id.imvBanner);
        avatarView = findViewById(R.id.imvAvatar);
        vipDescView = findViewById(R.id.tvVipDesc);
        deadlineView = findViewById(R.id.tvDeadline);
        vipStatusView = findViewById(R.id.tvVipStatus);
        couponInfoView = findViewById(R.id.tvCouponInfo);
        bottomCouponView = findViewById(R.id.tvCouponInfoBottom);
        itemsTitleView = findViewById(R.id.vgItemsTitle);
        decorationLeftView = findViewById(R.id.viewDecorationLeft);
        decorationRightView = findViewById(R.id.viewDecorationRight);
        itemsListView = findViewById(R.id.lvItems);
        bottomVipImage = findViewById(R.id.imvBottomVip);
        vipPromptView = findViewById(R.id.tvVipPrompt);
        bottomActionView = findViewById(R.id.tvBottomAction);
        vipActionView = findViewById(R.id.vgVipAction);
        refundNoticeView = findViewById(R.id.tvRefundNotice);
        payViewStub = findViewById(R.id.vsPay);
        payContainer = findViewById(R.id.vgPay);
        wxPayContainer = findViewById(R.id.vgWxPay);
        wxPayCheck = findViewById(R.id.tvWxPay);
        aliPayContainer = findViewById(R.id.vgAliPay);
        aliPayCheck = findViewById(R.id.tvAliPay);
        confirmView = findViewById(R.id.tvConfirm);
        bottomConfirmView = findViewById(R.id.tvBottomConfirm);
        payWithYearContainer = findViewById(R.id.vgPayWithYear);
        foreverPayContainer = findViewById(R.id.vgForeverPay);
        yearPayContainer = findViewById(R.id.vgYearPay);
        foreverSelectImage = findViewById(R.id.imgForeverPaySelect);
        yearSelectImage = findViewById(R.id.imgYearPaySelect);
        foreverBgImage = findViewById(R.id.imgForeverPay);
        yearBgImage = findViewById(R.id.imgYearPay);
        foreverDescView = findViewById(R.id.tvForeverDesc);
        yearDescView = findViewById(R.id.tvYearDesc);
        foreverPriceView = findViewById(R.id.tvForeverPrice);
        yearPriceView = findViewById(R.id.tvYearPrice);
        foreverDiscountView = findViewById(R.id.tvForeverDiscount);
        foreverRawPriceView = findViewById(R.id.tvForverRawPrice);
        foreverDiscountAmountView = findViewById(R.id.tvForeverDiscountAmount);
        yearDividerView = findViewById(R.id.viewYearDivider);
        payWithYearTitleView = findViewById(R.id.tvPayWithYearTitle);
        friendVipView = findViewById(R.id.vgFriendVip);
    }

    @Override
    protected void initViews() {
        // The banner keeps a fixed width-to-height ratio inside a 24dp margin. For example, a 1080
        // px screen at density 3 gives 1080 - 72 = 1008 px wide and (int)(1008 * 0.5982906) = 603
        // px high.
        int screenWidth = DisplayUtil.getScreenWidth(this);
        int bannerMargin = DisplayUtil.dpToPx(24, this);
        int bannerWidth = screenWidth - bannerMargin;
        int bannerHeight = (int) (bannerWidth * 0.5982906F);
        RelativeLayout.LayoutParams bannerLayoutParams = (RelativeLayout.LayoutParams) bannerView.getLayoutParams();
        bannerLayoutParams.height = bannerHeight;
        bannerView.setLayoutParams(bannerLayoutParams);
        int cornerRadius = DisplayUtil.dpToPx(10, this);
        vipStatusView.initBg(DisplayUtil.dpToPx(28, this), cornerRadius);
        bannerView.setCorner(cornerRadius, cornerRadius, cornerRadius, cornerRadius);
        yearBgImage.setCorner(cornerRadius, cornerRadius, cornerRadius, cornerRadius);
        foreverBgImage.setCorner(cornerRadius, cornerRadius, cornerRadius, cornerRadius);
        payAdapter = new VipEquityAdapter(this, vipModel);
        itemsListView.setAdapter(payAdapter);
        // Starts the first load; its outcome arrives in onLoadFinished and list changes in
        // onDataChanged.
        vipModel.refresh();
        applyContentPadding();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyContentPadding();
        if (payAdapter != null) {
            payAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing before mRootView exists. Large screens get no padding. Otherwise the horizontal
     * padding is half the height-minus-width difference: 1920 high and 1080 wide gives (1920 -
     * 1080) / 2 = 420 px on each side.
     */
    private void applyContentPadding() {
        if (mRootView == null) {
            return;
        }
        if (DisplayUtil.isLargeScreen(this)) {
            mRootView.setPadding(0, 0, 0, 0);
        } else {
            int screenWidth = DisplayUtil.getScreenWidth(this);
            int screenHeight = DisplayUtil.getScreenHeight(this);
            int padding = (screenHeight - screenWidth) / 2;
            mRootView.setPadding(padding, 0, padding, 0);
        }
    }

    @Override
    protected void registerListeners() {
        // Both model listeners live as long as the activity; the push registration is undone in
        // onDestroy.
        vipModel.addLoadListener(this);
        vipModel.addDataObserver(this);
        PushMessageHandler.register(this, this);
    }

    @Override
    public void onMessage(int cmd, JSONObject data) {
        if (cmd == 5015) {
            if (payOrder != null) {
                PayFlow.checkDepositOrder(this, 1, payOrder.getOrderId(), payChannelType, this);
            }
            View qrCodeView = null;
            ViewGroup contentGroup = ActivityHelper.getContentGroup(this);
            if (contentGroup != null) {
                for (int i = 0; i < contentGroup.getChildCount(); i++) {
                    View view = contentGroup.getChildAt(i);
                    if (view instanceof QrPayDlg) {
                        qrCodeView = view;
                        break;
                    }
                }
                if (qrCodeView != null) {
                    contentGroup.removeView(qrCodeView);
                }
            }
        }
    }

    /**
     * true pays at once with the current useWxPay. false shows the pay sheet, which is inflated
     * only on the first call because a ViewStub can be inflated once. The sheet gets the current
     * price, reduction, coupon text, bubble route and method each time, and this activity as its
     * listener.
     */
    public void startPayment(boolean isCentered) {
        if (isCentered) {
            onConfirm(useWxPay);
        } else {
            if (vipPayView == null) {
                vipPayView = (VGVipPay) payViewStub.inflate();
            }
            vipPayView.setPayInfo(this, vipModel.getPrice(), vipModel.getReducePrice(), vipModel.getCouponText(), vipModel.getBubbleRoute(), useWxPay);
            vipPayView.show();
        }
    }

    @Override
    public void onConfirm(boolean isWeChatPay) {
        ShareReport.reportEvent(this, "VIP_Page", "确认支付299");
        if (DisplayUtil.isNetworkConnected(this) && isWeChatPay && !WeChatHelper.isWeChatInstalled(this)) {
            if(isWeChatPay){
                payChannelType = 5;
                PayFlow.payWithWeiXin(this, payChannelType, vipModel.getVtype(), vipModel.getPrice(), channel, (IWXAPI)null, this);
            } else {
                payChannelType = 8;
                PayFlow.payWithHandler(this, payChannelType, vipModel.getVtype(), vipModel.getPrice(), channel, (Handler)null, this);
            }
        } else if (isWeChatPay) {
            PayFlow.payWithWeiXin(this, 2, vipModel.getVtype(), vipModel.getPrice(), channel, wxApi, this);
        } else {
            PayFlow.payWithHandler(this, 1, vipModel.getVtype(), vipModel.getPrice(), channel, payHandler, this);
        }
    }


    @Override
    public void onPayTypeChanged(boolean isWeChatPay) {
        useWxPay = isWeChatPay;
        wxPayCheck.setSelected(useWxPay);
        aliPayCheck.setSelected(!useWxPay);
    }

    @Override
    public void onEventMainThread(EnumValue event) {
        super.onEventMainThread(event);
        if (PayEvent.kWeiXinPayReturn == event.getType()) {
            payChannelType = 2;
            BaseResp resp = (BaseResp) event.getValue();
            // A null response is ignored. Any nonzero errCode first shows the retry dialog and
            // re-enables the buttons, then shows the toast for that code; errCode 0 checks the
            // stored order.
            if (resp != null) {
                if (resp.errCode != 0) {
                    showPayFailedPrompt();
                    resetPayButtons();
                }
                if (resp.errCode == 0) {
                    PayFlow.checkDepositOrder(this, 1, payOrder.getOrderId(), payChannelType, this);
                } else if (resp.errCode == -4) {
                    ToastUtil.show(DisplayUtil.isChinese() ? "认证被否决" : "Authentication failed");
                } else if (resp.errCode == -1) {
                    ToastUtil.show(DisplayUtil.isChinese() ? "一般错误" : "General errors");
                } else if (resp.errCode == -3) {
                    ToastUtil.show(DisplayUtil.isChinese() ? "发送失败" : "Unable to send");
                } else if (resp.errCode == -5) {
                    ToastUtil.show(DisplayUtil.isChinese() ? "不支持错误" : "Unsupport error");
                } else if (resp.errCode == -2) {
                    ToastUtil.show(DisplayUtil.isChinese() ? "用户取消" : "User canceled");
                }
            }
        } else if (QrPayDlg.QrDismissReason.QR_DISMISS_BY_CLOSE == event.getType()) {
            if (payOrder != null) {
                PayFlow.checkDepositOrder(this, 1, payOrder.getOrderId(), payChannelType, VipProfileActivity.this);
            }
        }
    }

    @Override
    public void onResult(PayOrder payOrder, boolean success, String reason) {
        if (success) {
            this.payOrder = payOrder;
        } else {
            ToastUtil.show(reason);
            resetPayButtons();
        }
    }

    @Override
    public void onSheetStatusSuccess(boolean success, String tips, boolean isCanceled) {
        if (success) {
            if (vipModel.getVipInfo() != null && vipModel.getVipInfo().isVip()) {
                ShareReport.reportEvent(this, "VIP_Page", "立即升级终身会员成功");
            }
            setResult(Activity.RESULT_OK);
            onPaySuccessRefresh();
            resetPayButtons();
            ShareReport.reportEvent(this, "VIP_Page", "VIP支付成功");
        } else if (!isCanceled) {
            ToastUtil.show(tips);
            resetPayButtons();
        }
    }

    /**
     * Reloads the profile and the model, and the model load renders the page again through
     * onLoadFinished. It also fetches a coupon. The same refresh runs after a successful exchange.
     */
    private void onPaySuccessRefresh() {
        SelfProfileManager.getInstance().refreshProfile();
        vipModel.refresh();
        loadFriendCoupon();
    }

    @Override
    public void onSheetStatusFailed(String reason, boolean canceled) {
        if (!canceled) {
            ToastUtil.show(reason);
            resetPayButtons();
        }
    }

    /**
     * Re-enables the bottom action bar and both plan cards so another attempt can be started.
     */
    private void resetPayButtons() {
        vipActionView.setEnabled(true);
        yearPayContainer.setEnabled(true);
        foreverPayContainer.setEnabled(true);
    }

    /**
     * Stops the prompt sound before the dialog. Confirming it pays again at once with the current
     * method.
     */
    private void showPayFailedPrompt() {
        stopPromptSound();
        VipPayPromptDlg.show(this, new VipPayPromptDlg.PayPromptListener() {

            @Override
            public void onPayPromptConfirmed() {
                startPayment(true);
            }
        });
    }

    /**
     * Any player already in use is released first, so no two players exist at once. promptPlayed
     * is set even if MediaPlayer.create returns null, so a failed create is not retried. On
     * completion the player releases itself and clears the field.
     */
    private void playPromptSound() {
        stopPromptSound();
        promptPlayed = true;
        promptPlayer = MediaPlayer.create(this, R.raw.vip_prompt);
        if (promptPlayer != null) {
            promptPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                    promptPlayer = null;
                }
            });
            promptPlayer.start();
        }
    }

    /**
     * Does nothing when no player exists, so onDestroy and showPayFailedPrompt can call it at any
     * time.
     */
    private void stopPromptSound() {
        if (promptPlayer != null) {
            promptPlayer.stop();
            promptPlayer.release();
            promptPlayer = null;
        }
    }

    @Override
    protected void onNavBarRightViewClick() {
        if (vipModel.getVipInfo() != null && !vipModel.getVipInfo().isMonthly()) {
            VipExchangeActivity.openExchangePage(this, REQUEST_CODE_EXCHANGE);
            ShareReport.reportEvent(this, "VIP_Page", "兑换点击");
        } else if (vipModel.getVipInfo() != null && vipModel.getVipInfo().isMonthly()) {
            if (vipModel.hasRightShare()) {
                shareVipCard(true, vipModel.getRightShareImage(), vipModel.getRightShareTitle(), vipModel.getRightShareDesc(), vipModel.getRightShareUrl());
            }
        }
    }

    /**
     * Loads the share image asynchronously and falls back to the launcher icon when the load fails
     * or yields no bitmap, then opens a share panel for all platforms. purchaseOrNot only adds a
     * tracking event.
     */
    private void shareVipCard(boolean purchaseOrNot, String shareImageUrl, final String shareTitle, final String shareDesc, final String shareUrl) {
        if (purchaseOrNot) {
            ShareReport.reportEvent(this, "VIP_Page", "购买后分享点击");
        }
        AppComponents.getImageLoader().loadBitmapAsync(shareImageUrl, new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean success, Bitmap bmp, String innerUrl) {
                if (!success || bmp == null) {
                    bmp = AppComponents.getImageLoader().loadResourceBitmap(VipProfileActivity.this, R.mipmap.ic_launcher);
                }
                ShareBuilder builder = new ShareBuilder(VipProfileActivity.this);
                AppComponents.getImageLoader().getCachedPath(shareImageUrl);
                builder.setShareInfo(shareTitle, shareDesc, shareUrl, bmp, shareImageUrl);
                builder.share(ShareConfig.SharePlatform.kAll);
                builder.show("", false);
                ShareReport.reportEvent(VipProfileActivity.this, "VIP_Page", "分享成功");
            }
        });
    }

    /**
     * On success it marks couponShown, opens the coupon's route, and 1.5 s later shows the coupon
     * dialog on whichever activity is then in front, which may be the one the route opened. Errors
     * are ignored.
     */
    private void loadFriendCoupon() {
        VipApi.fetchCoupon(AppComponents.getAccountManager().getUid(), new VipApi.CouponCallback() {
            @Override
            public void onSuccess(final VipCoupon coupon) {
                couponShown = true;
                Router.getInstance().open(VipProfileActivity.this, coupon.getRoute());
                bannerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DlgCouponView.show(getFrontActivity(), coupon);
                    }
                }, 1500);
            }

            @Override
            public void onError(String msg) {
            }
        });
    }

    /**
     * Loads two experiments. Whichever finishes second, this or the model load, triggers the one
     * render: if the model already has items here, updateContent runs now; otherwise
     * onLoadFinished runs it once the load completes.
     */
    private void requestPayConfig() {
        ArrayList<String> expIds = new ArrayList<>();
        expIds.add("picturebook_vipuser_newpay");
        expIds.add("picturebook_vip_discount_leftamount");
        AbTestManager.getInstance().loadCases(expIds, new AbTestManager.OnCompleteListener() {
            @Override
            public void onFinish() {
                resourcesLoaded = true;
                if (vipModel.hasItems()) {
                    updateContent(true);
                }
            }
        });
    }

    /**
     * True for a non-member, or for a member who is neither monthly nor a year buyer. A monthly
     * member gives false, and so does a null model.
     */
    private boolean isBottomPayVisible() {
        return vipModel != null && (!vipModel.getVipInfo().isVip() || (vipModel.getVipInfo().isVip() && !vipModel.getVipInfo().isMonthly() && !vipModel.getVipInfo().isBuyYearVip()));
    }

    /**
     * Fills both plan cards from the model and wires their clicks. It is used only when
     * isBottomPayVisible holds.
     */
    private void bindPayOptions() {
        if (TextUtils.isEmpty(vipModel.getDiscountTips())) {
            // INVISIBLE rather than GONE keeps the tag's space, so the card layout does not shift.
            foreverDiscountView.setVisibility(View.INVISIBLE);
        } else {
            foreverDiscountView.setVisibility(View.VISIBLE);
            foreverDiscountView.setText(vipModel.getDiscountTips());
        }
        if (TextUtils.isEmpty(vipModel.getDiscountLeftAmount())) {
            // The price moves up from bias 0.62 to 0.54 when a remaining-discount line must fit
            // beneath it.
            ConstraintLayout.LayoutParams desParams = (android.support.constraint.ConstraintLayout.LayoutParams ) foreverPriceView.getLayoutParams();
            desParams.verticalBias = 0.62F;
            foreverDiscountAmountView.setVisibility(View.INVISIBLE);
        } else {
            ConstraintLayout.LayoutParams desParams = (ConstraintLayout.LayoutParams ) foreverPriceView.getLayoutParams();
            desParams.verticalBias = 0.54F;
            foreverDiscountAmountView.setVisibility(View.VISIBLE);
            HtmlTextUtils.setHtmlText(foreverDiscountAmountView, vipModel.getDiscountLeftAmount());
        }
        // The struck original price appears only when the shown price differs. The strike runs
        // from the first occurrence of the formatted price to the end of the text, so any wording
        // before the price stays plain.
        if (vipModel.getShowPrice() != vipModel.getRawPrice()) {
            String price = MoneyFormatter.formatMoney(vipModel.getRawPrice());
            String text = getString(R.string.forever_raw_price, price);
            SpannableString msp = new SpannableString(text);
            msp.setSpan(new StrikethroughSpan(), text.indexOf(String.valueOf(price)), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            foreverRawPriceView.setText(msp);
        } else {
            foreverRawPriceView.setText("");
        }
        foreverPriceView.setText(getString(R.string.price, MoneyFormatter.getYenSymbol(), MoneyFormatter.formatMoney(vipModel.getShowPrice())));
        RelativeLayout.LayoutParams listPrams = (RelativeLayout.LayoutParams) itemsListView.getLayoutParams();
        listPrams.addRule(RelativeLayout.BELOW, R.id.tvPayWithYearTitle);
        // One decoded bitmap serves both check marks; only the selected card's check is visible.
        Bitmap bmp = AppComponents.getImageLoader().loadResourceBitmapLarge(TalkApplication.getInstance(), R.drawable.vip_pay_select_icon);
        yearSelectImage.setImageBitmap(bmp);
        foreverSelectImage.setImageBitmap(bmp);
        yearPriceView.setText(getString(R.string.price, MoneyFormatter.getYenSymbol(), MoneyFormatter.formatMoney(vipModel.getYearShowPrice())));
        yearDividerView.setVisibility(View.VISIBLE);
        payWithYearTitleView.setVisibility(View.VISIBLE);
        payWithYearContainer.setVisibility(View.VISIBLE);
        // A tap on the already selected plan (vtype 0) opens the pay sheet. Otherwise the forever
        // plan is selected and the model reloads at its price, with a loading dialog that
        // onLoadFinished dismisses.
        foreverPayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (vipModel.getVtype() == 0) {
                    startPayment(false);
                    ShareReport.reportEvent(VipProfileActivity.this, "VIP_Page", "终身卡确认支付点击");
                } else {
                    selectForeverPay();
                    vipModel.refresh();
                    LoadingDialog.show(VipProfileActivity.this);
                    ShareReport.reportEvent(VipProfileActivity.this, "VIP_Page", "终身卡价格点击");
                }
            }
        });
        // Same pattern for the year plan: a second tap on vtype 1 pays, and a first tap selects
        // the plan and reloads.
        yearPayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                if (vipModel.getVtype() == 1) {
                    startPayment(false);
                    ShareReport.reportEvent(VipProfileActivity.this, "VIP_Page", "一年会员卡确认支付点击");
                } else {
                    selectYearPay();
                    vipModel.refresh();
                    LoadingDialog.show(VipProfileActivity.this);
                    ShareReport.reportEvent(VipProfileActivity.this, "VIP_Page", "一年会员卡价格点击");
                }
            }
        });
        // Only vtype 0 selects the forever card; 1 and 2 both select the year card.
        if (vipModel.getVtype() == 0) {
            selectForeverPay();
        } else {
            selectYearPay();
        }
        // With the guide, the payment-method panel is shown inline and the divider goes below it.
        // Without it, the panel and coupon bubble are hidden and the divider goes below the plan
        // cards.
        if (GuideManager.getInstance().shouldShowGuide()) {
            setupPayModeSelection();
            RelativeLayout.LayoutParams dividerParams = (RelativeLayout.LayoutParams) yearDividerView.getLayoutParams();
            dividerParams.addRule(RelativeLayout.BELOW, R.id.vgPay);
        } else {
            payContainer.setVisibility(View.GONE);
            couponInfoView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams dividerParams = (RelativeLayout.LayoutParams) yearDividerView.getLayoutParams();
            dividerParams.addRule(RelativeLayout.BELOW, R.id.vgPayWithYear);
        }
    }

    /**
     * Shows the inline method panel with the checks matching useWxPay and the confirm text for the
     * current price. These clicks change only useWxPay; they do not update the pay sheet.
     */
    private void setupPayModeSelection() {
        payContainer.setVisibility(View.VISIBLE);
        // 设置默认是微信支付
        aliPayCheck.setSelected(!useWxPay);
        wxPayCheck.setSelected(useWxPay);
        vipModel.getReducePrice();
        // 实付金额
        setPriceConfirmText(confirmView);
        // Without coupon text the method row gets 24dp bottom padding. With coupon text it gets
        // 36dp, leaving room for the red bubble built below.
        if (TextUtils.isEmpty(vipModel.getCouponText())) {
            couponInfoView.setVisibility(View.GONE);
            int horSpace = DisplayUtil.dpToPx(16, this);
            aliPayContainer.setPadding(horSpace,
                    DisplayUtil.dpToPx(10, this),
                    horSpace,
                    DisplayUtil.dpToPx(24, this));
        } else {
            couponInfoView.setVisibility(View.VISIBLE);
            int horSpace = DisplayUtil.dpToPx(16, this);
            aliPayContainer.setPadding(horSpace,
                    DisplayUtil.dpToPx(10, this),
                    horSpace,
                    DisplayUtil.dpToPx(36, this));
            couponInfoView.setVisibility(View.VISIBLE);
            new HintAttrBuilder(this)
                    .setBg(ContextCompat.getColor(this, R.color.red_bg),
                            DisplayUtil.dpToPx(18, this))
                    .setMinWidth(DisplayUtil.dpToPx(140, this))
                    .setText(HtmlTextUtils.fromHtml(this, vipModel.getCouponText()))
                    .setTextColor(Color.WHITE)
                    .setAlignment(Layout.Alignment.ALIGN_CENTER)
                    .setHint(R.drawable.vip_coupon_hint)
                    .setHintLocation(0.6f)
                    .setHintOffset(DisplayUtil.dpToPx(2, this))
                    .setStyleAdapter(new LeftMultiStyleAdapter())
                    .build(couponInfoView);
            couponInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                @AutoClick
                public void onClick(View v) {
                    ClickTracker.reportClick(v);
                    // The tap opens the bubble route and logs the coupon text only when a route
                    // exists.
                    if (!TextUtils.isEmpty(vipModel.getBubbleRoute())) {
                        Router.getInstance().open(VipProfileActivity.this, vipModel.getBubbleRoute());
                        ShareReport.reportEvent(VipProfileActivity.this, "VIP_Page", vipModel.getCouponText());
                    }
                }
            });
        }
        aliPayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                useWxPay = false;
                aliPayCheck.setSelected(true);
                wxPayCheck.setSelected(false);
            }
        });
        wxPayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                useWxPay = true;
                wxPayCheck.setSelected(true);
                aliPayCheck.setSelected(false);
            }
        });
        // The inline confirm pays straight away, without the pay sheet.
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                startPayment(true);
                ShareReport.reportEvent(VipProfileActivity.this, "VIP_Page", "中间确认支付点击(新)");
            }
        });
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (Math.abs(t) > DisplayUtil.dpToPx(500, this)) {
            bottomConfirmView.setVisibility(View.VISIBLE);
            if (vipModel.getCouponText() != null) {
                bottomCouponView.setVisibility(View.VISIBLE);
            }
        } else {
            bottomCouponView.setVisibility(View.GONE);
            bottomConfirmView.setVisibility(View.GONE);
        }

    }

    /**
     * Highlights the forever card, mutes the year card and sets vtype 0, the type used by later
     * price loads and pay calls.
     */
    private void selectForeverPay() {
        ensureBackgroundBitmaps();
        foreverBgImage.setImageBitmap(selectedBgBitmap);
        yearBgImage.setImageBitmap(unselectedBgBitmap);
        foreverSelectImage.setVisibility(View.VISIBLE);
        yearSelectImage.setVisibility(View.GONE);
        foreverDescView.setTextColor(ContextCompat.getColor(this, R.color.text_yellow));
        yearDescView.setTextColor(ContextCompat.getColor(this, R.color.text_color_99));
        foreverPriceView.setTextColor(ContextCompat.getColor(this, R.color.main_yellow));
        yearPriceView.setTextColor(ContextCompat.getColor(this, R.color.text_color_99));
        foreverRawPriceView.setTextColor(ContextCompat.getColor(this, R.color.main_yellow));
        foreverDiscountView.setBgColor(ContextCompat.getColor(this, R.color.main_yellow));
        vipModel.setVtype(0);
    }

    /**
     * Mirror of selectForeverPay: highlights the year card, greys the forever card's texts and
     * discount tag, and sets vtype 1.
     */
    private void selectYearPay() {
        ensureBackgroundBitmaps();
        yearBgImage.setImageBitmap(selectedBgBitmap);
        foreverBgImage.setImageBitmap(unselectedBgBitmap);
        yearSelectImage.setVisibility(View.VISIBLE);
        foreverSelectImage.setVisibility(View.GONE);
        yearDescView.setTextColor(ContextCompat.getColor(this, R.color.text_yellow));
        foreverDescView.setTextColor(ContextCompat.getColor(this, R.color.text_color_99));
        yearPriceView.setTextColor(ContextCompat.getColor(this, R.color.main_yellow));
        foreverPriceView.setTextColor(ContextCompat.getColor(this, R.color.text_color_99));
        foreverRawPriceView.setTextColor(ContextCompat.getColor(this, R.color.text_color_99));
        foreverDiscountView.setBgColor(ContextCompat.getColor(this, R.color.text_gray));
        vipModel.setVtype(1);
    }

    /**
     * Both bitmaps are reloaded together if either is missing. Each is half the screen wide at a
     * fixed ratio: 1080 px gives 540 × (int)(540 * 0.6613333) = 540 × 357.
     */
    private void ensureBackgroundBitmaps() {
        if (selectedBgBitmap == null || unselectedBgBitmap == null) {
            int bgWidth = DisplayUtil.getScreenWidth(this) / 2;
            int bgHeight = (int) (bgWidth * 0.6613333f);
            selectedBgBitmap = AppComponents.getImageLoader().loadBitmapSized(R.drawable.vip_pay_select_bg, bgWidth, bgHeight);
            unselectedBgBitmap = AppComponents.getImageLoader().loadBitmapSized(R.drawable.vip_not_select_bg, bgWidth, bgHeight);
        }
    }

    /**
     * Hides everything bindPayOptions may have shown, for members who cannot buy here.
     */
    private void hidePayOptions() {
        yearDividerView.setVisibility(View.GONE);
        payWithYearTitleView.setVisibility(View.GONE);
        payWithYearContainer.setVisibility(View.GONE);
        payContainer.setVisibility(View.GONE);
        couponInfoView.setVisibility(View.GONE);
    }

    /**
     * The refund notice's bottom padding leaves room for whatever is docked at the bottom. The
     * floating pay button with the guide gets 60dp, the action bar gets 74dp, and a coupon bubble
     * raises these to 100dp or 114dp.
     */
    private void updateRefundPadding() {
        if (GuideManager.getInstance().shouldShowGuide() && isBottomPayVisible()) {
            refundNoticeView.setPadding(0, 0, 0, DisplayUtil.dpToPx(60, this));
        } else {
            refundNoticeView.setPadding(0, 0, 0, DisplayUtil.dpToPx(74, this));
        }
        if (isBottomPayVisible()) {
            if (TextUtils.isEmpty(vipModel.getCouponText())) {
                bottomCouponView.setVisibility(View.GONE);
            } else {
                // With the guide the bubble's visibility is left to onScrollChanged; without it
                // the bubble sits permanently above the action bar at a 64dp margin.
                if (GuideManager.getInstance().shouldShowGuide()) {
                    RelativeLayout.LayoutParams couponParams = (RelativeLayout.LayoutParams) bottomCouponView.getLayoutParams();
                    couponParams.bottomMargin = DisplayUtil.dpToPx(50, this);
                    refundNoticeView.setPadding(0, 0, 0, DisplayUtil.dpToPx(100, this));
                } else {
                    bottomCouponView.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams couponParams = (RelativeLayout.LayoutParams) bottomCouponView.getLayoutParams();
                    couponParams.bottomMargin = DisplayUtil.dpToPx(64, this);
                    refundNoticeView.setPadding(0, 0, 0, DisplayUtil.dpToPx(114, this));
                }
                new HintAttrBuilder(this)
                        .setBg(ContextCompat.getColor(this, R.color.red_bg),
                                DisplayUtil.dpToPx(18, this))
                        .setMinWidth(DisplayUtil.dpToPx(140, this))
                        .setText(HtmlTextUtils.fromHtml(this, vipModel.getCouponText()))
                        .setTextColor(Color.WHITE)
                        .setAlignment(Layout.Alignment.ALIGN_CENTER)
                        .setHint(R.drawable.vip_coupon_hint)
                        .setHintLocation(0.6f)
                        .setHintOffset(DisplayUtil.dpToPx(2, this))
                        .setStyleAdapter(new LeftMultiStyleAdapter())
                        .build(bottomCouponView);
                bottomCouponView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @AutoClick
                    public void onClick(View v) {
                        ClickTracker.reportClick(v);
                        // The tap logs the coupon text and opens the bubble route only when a
                        // route exists.
                        if (!TextUtils.isEmpty(vipModel.getBubbleRoute())) {
                            ShareReport.reportEvent(VipProfileActivity.this, "VIP_Page", vipModel.getCouponText());
                            Router.getInstance().open(VipProfileActivity.this, vipModel.getBubbleRoute());
                        }
                    }
                });
            }
        } else {
            bottomCouponView.setVisibility(View.GONE);
        }
        refundNoticeView.setVisibility(View.VISIBLE);
    }

    /**
     * The plan cards replace the items title, so the list is anchored below the plan title.
     */
    private void showPayWithYearLayout() {
        itemsTitleView.setVisibility(View.GONE);
        bindPayOptions();
        RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) itemsListView.getLayoutParams();
        listParams.addRule(RelativeLayout.BELOW, R.id.tvPayWithYearTitle);
    }

    /**
     * The list anchors below its own title here. The decorations load in a post so the views have
     * been laid out first.
     */
    private void showItemsLayout() {
        itemsTitleView.setVisibility(View.VISIBLE);
        hidePayOptions();
        RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) itemsListView.getLayoutParams();
        listParams.addRule(RelativeLayout.BELOW, R.id.vgItemsTitle);
        decorationRightView.post(new Runnable() {
            @Override
            public void run() {
                AppComponents.getImageLoader().displayResource(R.drawable.vip_equity_decoration, decorationLeftView);
                AppComponents.getImageLoader().displayResource(R.drawable.vip_equity_decoration_right, decorationRightView);
            }
        });
    }

    /**
     * Picks the floating confirm only for a user who can buy with the guide on; everyone else gets
     * the action bar. Both then adjust the refund padding.
     */
    private void setupBottomAction() {
        if (isBottomPayVisible() && GuideManager.getInstance().shouldShowGuide()) {
            setupBottomPayButton();
        } else {
            setupBottomVipAction();
        }
        updateRefundPadding();
    }

    /**
     * Hides the action bar. The floating confirm stays hidden until onScrollChanged, which starts
     * only now, passes the threshold.
     */
    private void setupBottomPayButton() {
        bottomVipImage.setVisibility(View.GONE);
        vipPromptView.setVisibility(View.GONE);
        bottomActionView.setVisibility(View.GONE);
        vipActionView.setVisibility(View.GONE);
        bottomConfirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                startPayment(false);
                ShareReport.reportEvent(VipProfileActivity.this, "VIP_Page", "底部画出显示的确认支付点击");
            }
        });
        setPriceConfirmText(bottomConfirmView);
        scrollContainer.setScrollViewListener(this);
    }

    /**
     * With a reduction, the text after the price is shrunk to 12dp. If the formatted price is
     * "299", the span starts right after the first "299" and runs to the end, shrinking the
     * reduction part. With no reduction, plain text is shown.
     */
    private void setPriceConfirmText(TextView confirmView) {
        int reducePrice = vipModel.getReducePrice();
        if (reducePrice > 0) {
            String priceStr = MoneyFormatter.formatMoney(vipModel.getPrice());
            String text = getString(R.string.vip_pay_with_reduce_confirm, MoneyFormatter.getYenSymbol(), priceStr, MoneyFormatter.formatMoney(reducePrice));
            int start = text.indexOf(priceStr) + priceStr.length();
            int end = text.length();
            SpannableString msp = new SpannableString(text);
            msp.setSpan(new TextSizeSpan(DisplayUtil.dpToPx(12, this)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            confirmView.setText(msp);
        } else {
            confirmView.setText(getString(R.string.vip_pay_confirm, MoneyFormatter.getYenSymbol(), MoneyFormatter.formatMoney(vipModel.getPrice())));
        }
    }

    /**
     * Removes the scroll listener, so the floating confirm cannot appear, then shows the action
     * bar with the model's button text and tips.
     */
    private void setupBottomVipAction() {
        scrollContainer.setScrollViewListener(null);
        bottomConfirmView.setVisibility(View.GONE);
        vipActionView.setVisibility(View.VISIBLE);
        bottomVipImage.setVisibility(View.VISIBLE);
        vipPromptView.setVisibility(View.VISIBLE);
        bottomActionView.setVisibility(View.VISIBLE);
        bottomActionView.setText(vipModel.getUpgradeBtnText());
        AppComponents.getImageLoader().displayResource(R.drawable.vip_bottom_icon_new, bottomVipImage);
        vipPromptView.setText(vipModel.getUpgradeTips());
        vipActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ShareReport.reportEvent(VipProfileActivity.this, "VIP_Page", vipModel.getUpgradeTips());
                // Priority order: buy if allowed, else share, else open the send route, else pay
                // again for a year buyer. If none applies the tap only logs.
                if (isBottomPayVisible()){
                    startPayment(false);
                    ShareReport.reportEvent(VipProfileActivity.this, "VIP_Page", "吸底支付按钮点击");
                } else if (vipModel.hasShare()) {
                    shareVipCard(false, vipModel.getShareImage(), vipModel.getShareTitle(), vipModel.getShareDesc(), vipModel.getShareUrl());
                } else if (!TextUtils.isEmpty(vipModel.getSendRoute())) {
                    ShareReport.reportEvent(VipProfileActivity.this, "VIP_Page", "赠送21天VIP给好友按钮点击");
                    Router.getInstance().open(VipProfileActivity.this, vipModel.getSendRoute());
                } else if (vipModel.getVipInfo().isBuyYearVip()) {
                    startPayment(false);
                }
            }
        });
    }

    /**
     * A monthly member with share data gets the share icon; any non-monthly member gets the
     * exchange text. A monthly member without share data keeps whatever was set before.
     */
    private void updateNavRightButton() {
        if (vipModel.getVipInfo() != null && vipModel.getVipInfo().isMonthly() && vipModel.hasRightShare()) {
            mNavBar.setRightText("");
            mNavBar.setRightImageResource(R.drawable.icon_share_right);
        } else if (vipModel.getVipInfo() != null && !vipModel.getVipInfo().isMonthly()) {
            mNavBar.setRightImageResource(0);
            mNavBar.setRightText(getString(R.string.exchange));
        }
    }

    /**
     * Called from the banner's load listener, so the card is bound after the banner load reports,
     * whether the load succeeded or not.
     */
    private void bindVipCard() {
        VipStatus status = vipModel.getVipInfo();
        UserInfo userInfo = vipModel.getUserInfo();
        AppComponents.getImageLoader().displaySmall(userInfo.getAvatar(), avatarView, R.drawable.default_avatar);
        bindExpireInfo(status);
        vipStatusView.setVisibility(View.VISIBLE);
        if (status.isVip()) {
            vipStatusView.setBackgroundColor(ContextCompat.getColor(this, R.color.red_bg));
            vipStatusView.setText(getString(R.string.vip_is_vip));
        } else {
            vipStatusView.setBackgroundColor(ContextCompat.getColor(this, R.color.gray_99));
            vipStatusView.setText(getString(R.string.vip_is_not_vip));
        }
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                // && binds tighter than ||: a tap pays when buying is allowed, or when there is no
                // send route and the user is a year buyer.
                if (isBottomPayVisible()
                        || TextUtils.isEmpty(vipModel.getSendRoute()) && vipModel.getVipInfo().isBuyYearVip()) {
                    ShareReport.reportEvent(VipProfileActivity.this, "VIP_Page", "会员卡卡面点击");
                    startPayment(false);
                }
            }
        });
    }

    /**
     * A timed member sees the deadline with no top margin. Everyone else sees a description chosen
     * by vtype (0 forever, otherwise general) with a 10dp top margin and the deadline removed.
     */
    private void bindExpireInfo(VipStatus status) {
        RelativeLayout.LayoutParams desParams = (RelativeLayout.LayoutParams) vipDescView.getLayoutParams();
        if (status.isTimedVip()) {
            desParams.topMargin = 0;
            vipDescView.setLayoutParams(desParams);
            deadlineView.setVisibility(View.VISIBLE);
            vipDescView.setText(R.string.vip_desc);
            deadlineView.setText(getString(R.string.vip_expire_data, status.getDeadlineText()));
        } else {
            if (vipModel.getVtype() == 0) {
                vipDescView.setText(R.string.vip_forever_desc);
            } else {
                vipDescView.setText(R.string.vip_desc_banner);
            }
            desParams.topMargin = DisplayUtil.dpToPx(10, this);
            vipDescView.setLayoutParams(desParams);
            deadlineView.setText("");
            deadlineView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadFinished(boolean success, boolean isLastPage, String hint) {
        LoadingDialog.dismiss(this);
        if (success) {
            if (vipModel.getVipInfo().isBuyYearVip()) {
                vipModel.setVtype(2);
            } else if (vipModel.getVipInfo().isMonthly()) {
                vipModel.setVtype(0);
            }
        }
        if (resourcesLoaded) {
            updateContent(success);
        }
    }

    /**
     * On a failed load only the default card background is shown; no layout or buttons are set up.
     */
    private void updateContent(boolean success) {
        if (success) {
            // The prompt sound plays once, for a non-member, and only while isStoped() is false.
            if (!promptPlayed && !vipModel.getVipInfo().isVip() && !isStoped()) {
                playPromptSound();
            }
            if (isBottomPayVisible()) {
                showPayWithYearLayout();
            } else {
                showItemsLayout();
            }
            setupBottomAction();
            // Re-enables the buttons after every render, including the reload that follows a
            // plan-card tap.
            resetPayButtons();
            updateNavRightButton();
            AppComponents.getImageLoader().displayWithListener(vipModel.getPicUrl(), bannerView, new ImageLoader.LoadCompleteListener() {
                @Override
                public void onLoadComplete(boolean success, Bitmap image, String tag) {
                    bindVipCard();
                    if (!success) {
                        AppComponents.getImageLoader().displayResource(R.drawable.bg_vip_card, bannerView);
                    }
                }
            });
            // onRemind shows the entry when items already exist, and this shows it when the remind
            // arrived first, so either order ends with the entry visible.
            if (friendVipView.hasDesc()) {
                showFriendVipEntry();
            }
        } else {
            AppComponents.getImageLoader().displayResource(R.drawable.bg_vip_card, bannerView);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_vip_profile;
    }

    @Override
    public void onRemind(String encourage, String firstAvatar, String secondAvatar, int count) {
        if (!friendVipView.isDescChanged(encourage)) {
            return;
        }
        friendVipView.bindAvatars(encourage, firstAvatar, secondAvatar, count);
        if (vipModel.hasItems()) {
            showFriendVipEntry();
        }
    }

    /**
     * A tap opens the follow list, scrolls the entry away and saves the shown text.
     */
    public void showFriendVipEntry() {
        friendVipView.setVisibility(View.VISIBLE);
        friendVipView.setOnClickListener(new View.OnClickListener() {
            @Override
            @AutoClick
            public void onClick(View v) {
                ClickTracker.reportClick(v);
                ReadFollowListActivity.openFollowListByUrl(VipProfileActivity.this, AppComponents.getAccountManager().getUid());
                animateScrollToFriendVip();
                friendVipView.saveLastShownDesc();
            }
        });
    }

    /**
     * Ignored while an animation is running. It scrolls from the current position to the entry's
     * height plus 8dp over one second: a 200 px entry at density 3 ends at 224 px. At the end it
     * jumps back to the top, hides and clears the entry and frees the guard.
     */
    public void animateScrollToFriendVip() {
        if (scrollAnimator != null) {
            return;
        }
        final int origin = scrollContainer.getScrollY();
        final int destination = friendVipView.getHeight() + DisplayUtil.dpToPx(8, this);
        scrollAnimator = ObjectAnimator.ofInt(scrollContainer, "scrollY", origin, destination);
        scrollAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                scrollContainer.scrollTo(0, 0);
                friendVipView.setVisibility(View.GONE);
                friendVipView.clearContent();
                scrollAnimator = null;
            }
        });
        scrollAnimator.setDuration(1000);
        scrollAnimator.start();
    }

    @Override
    public void onDataChanged() {
        payAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPromptSound();
        PushMessageHandler.unregister(this);
    }

    @Override
    public void onBackPressed() {
        if (vipPayView != null && vipPayView.isShowing()) {
            vipPayView.hide();
            return;
        }
        if (vipModel != null && vipModel.isShowCurriculum() && !couponShown) {
            AppComponents.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getFrontActivity() != null) {
                        FreeTrailDlg.show(getFrontActivity(), vipModel.getCnCount(), vipModel.getRoute());
                    }
                }
            }, 500);
        }
        super.onBackPressed();
    }

    /**
     * Request code for the exchange page opened from the nav bar.
     */
    private static final int REQUEST_CODE_EXCHANGE = 13212;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_EXCHANGE) {
            onPaySuccessRefresh();
        }
    }
}
