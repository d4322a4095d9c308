/*
 * Drives one payment for an activity through PayFlow and reports the outcome to a PayListener.
 * Type 1 submits a deposit order whose client result arrives as a message on mHandler. Type 2
 * submits a Weixin order and waits for a kWeiXinPayReturn event from EventBus. In both paths
 * onResult stores the created order, and a client success is confirmed with checkDepositOrder,
 * whose answer arrives in onSheetStatusSuccess or onSheetStatusFailed. Success and failure end in
 * notifyPaySucc or notifyPayFail, which call the listener, dismiss the loading dialog and
 * unregister from EventBus.
 */
package cn.obvalia.talk.ui.web;

import de.greenrobot.event.EventBus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.cydevex.EnumValue;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.ui.utils.ShareConfig;

import com.alvevel.reading.vip.pay.flow.PayFlow;
import com.alvevel.reading.vip.pay.order.PayEvent;
import com.alvevel.reading.vip.pay.order.PayOrder;
import com.alvevel.reading.vip.pay.order.PayResult;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class PayHelper implements PayFlow.SheetStatusCallback, PayFlow.PayResultCallback {
    private Activity mActivity;

    public void setPayListener(PayListener payListener) {
        mPayListener = payListener;
    }

    public interface PayListener {
        void onPaySucc();
        void onPayFail(boolean checked, String msg);
    }

    private PayListener mPayListener;
    /**
     * Created once per helper from the application context and the configured app id, and handed
     * to PayFlow for type 2 orders.
     */
    private final IWXAPI msgApi = WXAPIFactory.createWXAPI(TalkApplication.getInstance(), ShareConfig.getWeixinAppId());
    private PayOrder mPayOrderSheet;

    public PayHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * payType picks the channel: 1 and 2 are handled as below, and any other value fails at once
     * with checked=false. The remaining arguments go to PayFlow unchanged.
     */
    public void pay(int payType, int coinWays, int realOr, int price, String usage) {
        if (payType == 1) {
            // The client result comes back as a message on mHandler, and the created order comes
            // back through onResult.
            PayFlow.submitDepositOrder(mActivity, 1, usage, realOr,
                    price, coinWays, mHandler, this);
        } else if (payType == 2) {
            // Paired with EventBus.getDefault().unregister(this) in notifyPaySucc and notifyPayFail, so each type-2 payment
            // must end in one of them.
            EventBus.getDefault().register(this);
            PayFlow.submitWeiXinOrder(mActivity, 2, usage, realOr,
                    price, coinWays, msgApi, this);
        } else {
            notifyPayFail(false, "不支持的支付类型");
        }
    }

    /**
     * EventBus calls this on the main thread for each EnumValue posted while this helper is
     * registered; only kWeiXinPayReturn is acted on.
     */
    public void onEventMainThread(EnumValue action) {
        if (PayEvent.kWeiXinPayReturn == action.getType()) {
            BaseResp result = (BaseResp) action.getValue();
            String msg = "";
            // A null response leads to no listener callback.
            if (result != null) {
                // Code 0 means the client reports success, so the server is asked to confirm the
                // stored order on channel 2, and the listener hears later from the sheet-status
                // callbacks. onResult must already have stored the order.
                if (result.errCode == 0) {
                    PayFlow.checkDepositOrder(mActivity, 1,
                            mPayOrderSheet.getOrderId(), 2, this);
                    return;
                } else if (result.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED) {
                    msg = DisplayUtil.isChinese() ? "认证被否决" : "Authentication failed";
                } else if (result.errCode == BaseResp.ErrCode.ERR_COMM) {
                    msg = DisplayUtil.isChinese() ? "一般错误" : "General errors";
                } else if (result.errCode == BaseResp.ErrCode.ERR_SENT_FAILED) {
                    msg = DisplayUtil.isChinese() ? "发送失败" : "Unable to send";
                } else if (result.errCode == BaseResp.ErrCode.ERR_UNSUPPORT) {
                    msg = DisplayUtil.isChinese() ? "不支持错误" : "Unsupport error";
                } else if (result.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    msg = DisplayUtil.isChinese() ? "用户取消" : "User canceled";
                }

                // Any nonzero code fails with checked=true; a code not listed above sends the
                // empty message.
                if (result.errCode != 0 && mPayListener != null) {
                    notifyPayFail(true, msg);
                }
            }
        }
    }

    /**
     * Bound to the looper of the thread that creates the helper; it receives messages from the
     * handler passed to submitDepositOrder, and what=1 carries the result string in obj.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // PayResult parses the raw string; only its resultStatus is read here.
                    PayResult payResult = new PayResult((String) msg.obj);
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        PayFlow.checkDepositOrder(mActivity, 1,
                                mPayOrderSheet.getOrderId(), 1, PayHelper.this);
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        // "8000"代表支付结果还在等待确认

                        String msg_content;
                        if (TextUtils.equals(resultStatus, "8000")) {
                            msg_content = DisplayUtil.isChinese() ? "支付结果确认中" : "Confirming";
                        } else {
                            // 其他值判断为支付失败
                            msg_content = DisplayUtil.isChinese() ? "支付失败" : "Failed";
                        }
                        // The pending and the failed status both report failure with checked=true
                        // and differ only in message.
                        notifyPayFail(true, msg_content);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Success only stores the order for the later checkDepositOrder call and waits for the client
     * result. Failure ends the flow with checked=false because no order exists to check.
     */
    @Override
    public void onResult(PayOrder payOrder, boolean isSuccess, String msg) {
        if (isSuccess) {
            mPayOrderSheet = payOrder;
            return;
        }

        notifyPayFail(false, msg);
    }

    @Override
    public void onSheetStatusSuccess(boolean isValidOrder, String resultMsg, boolean isForceUpdate) {
        if (isValidOrder) {
            notifyPaySucc();
        } else {
            notifyPayFail(true, resultMsg);
        }
    }

    @Override
    public void onSheetStatusFailed(String errMsg, boolean serverError) {
        // serverError is not read; each failure here reports checked=true with errMsg.
        LoadingDialog.dismiss(mActivity);
        notifyPayFail(true, errMsg);
    }

    /**
     * Calls the listener first, then dismisses the loading dialog and drops the EventBus
     * registration made for type 2 payments.
     */
    private void notifyPaySucc() {
        if (mPayListener != null) {
            mPayListener.onPaySucc();
        }
        LoadingDialog.dismiss(mActivity);
        EventBus.getDefault().unregister(this);
    }

    /**
     * checkOrder is false when no server-side check took place (unsupported type or failed order
     * creation) and true once a client or server result has arrived.
     */
    private void notifyPayFail(boolean checkOrder, String errMsg) {
        if (mPayListener != null) {
            mPayListener.onPayFail(checkOrder, errMsg);
        }
        LoadingDialog.dismiss(mActivity);
        EventBus.getDefault().unregister(this);
    }
}
