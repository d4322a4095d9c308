/*
 * Creates deposit orders on the server, hands them to Alipay or WeChat, and later checks their
 * status. payWithHandler and payWithWeiXin wrap a VIP type into a JSON payment context and pass it
 * to submitDepositOrder or submitWeiXinOrder. Both of those post to /order/requiredepositorder
 * along with the order id saved by the previous order, parse the reply into a PayOrder and save
 * its id. Depending on payMethod, the order's parameter string is then shown as a QR image, run
 * through the Alipay SDK, or turned into a WeChat PayReq.
 */
package com.alvevel.reading.vip.pay.flow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import cn.cydevex.image.ImageLoader;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtil;
import cn.cydevex.util.ToastUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;

import com.alipay.sdk.app.PayTask;
import com.alvevel.reading.R;
import com.alvevel.reading.vip.pay.order.PayOrder;
import com.alvevel.reading.vip.pay.order.WeiXinPayRequest;
import com.alvevel.reading.vip.pay.ui.QrPayDlg;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.json.JSONException;
import org.json.JSONObject;

public class PayFlow {
    /**
     * 支付结果回调接口
     */
    public interface PayResultCallback {
        /**
         * 支付结果
         * @param order 支付对应的订单
         * @param bSuccess 是否成功
         * @param errMsg 如果不成功，错误提示信息
         */
        void onResult(PayOrder order, boolean bSuccess, String errMsg);
    }

    /**
     * 支付结果查询
     */
    public interface SheetStatusCallback {

        /**
         * 支付结果成功
         * @param suc 是否成功
         * @param msg 提示信息
         */
        void onSheetStatusSuccess(boolean suc, String msg, boolean question_1st);

        /**
         * 支付结果失败
         * @param msg 提示信息
         */
        void onSheetStatusFailed(String msg, boolean question_2nd);
    }



    /**
     * Builds a payment context holding only viptype and submits it with payType 2; for every
     * method other than the QR one, the handler receives the Alipay result.
     */
    public static void payWithHandler(final Activity activity, int payMethod,
                             int vipType, int amount, int channel, final Handler handler,
                             final PayResultCallback callback) {
        JSONObject payContext = new JSONObject();
        try {
            payContext.put("viptype", vipType);
        } catch (JSONException e) {
        }
        submitDepositOrder(activity, payMethod, payContext.toString(), 2,
                amount, channel, handler, callback);

    }


    /**
     * 提交支付订单
     *
     * @param activity 当前的{@link Activity}
     * @param payMethod 支付方式
     * @param payContext 支付上下文参数
     * @param payType 支付类型
     * @param amount 支付金额
     * @param channel 支付分类
     * @param handler 接收支付宝支付结果消息
     */
    public static void submitDepositOrder(final Activity activity, final int payMethod,
             String payContext, int payType, int amount,
             int channel, final Handler handler,
             final PayResultCallback callback) {

        DisplayUtil.hideSoftKeyboard(activity);
        final JSONObject param = new JSONObject();
        try {
            param.put("pay_method", payMethod);
            param.put("amount", amount);
            param.put("paytype", payType);
            param.put("paysrc", 5);
            param.put("channel", channel);

            // If payContext is not valid JSON, the constructor throws and the catch skips the
            // rest, so the request goes out with the five fields above but without paycontext.
            JSONObject jsonContext = new JSONObject(payContext);
            // Sends the id saved by the previous successful order request, or 0 when none has been
            // saved yet.
            jsonContext.put("orderid", PayOrder.getLastOrderId());

            param.put("paycontext", jsonContext.toString());
        } catch (JSONException e) {
        }

        // The listener dismisses this dialog first, on both the success and the error path.
        LoadingDialog.show(activity, true);
        ApiHelper.sendRequestWithTag(activity, "/order/requiredepositorder", param, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                LoadingDialog.dismiss(activity);
                if (httpTask.result.success) {
                    final PayOrder order = new PayOrder();
                    order.parseFrom(httpTask.result.json);
                    // Saving the id here makes it the orderid sent with the next order request.
                    PayOrder.saveLastOrderId(order.getOrderId());
                    if (payMethod == 8) {// 支付宝扫描二维码支付
                        showQrCode(activity, order, callback, false);
                    } else {
                        // PayTask.pay blocks until the Alipay flow ends, so it runs on its own
                        // thread; the raw result string reaches the handler as a message with what
                        // 1, so handler must be non-null for methods other than 8.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (order == null) {
                                    return;
                                }
                                PayTask payTask = new PayTask(activity);
                                String result = payTask.pay(order.getParaStr(), true);
                                Message msg = new Message();
                                msg.what = 1;
                                msg.obj = result;
                                handler.sendMessage(msg);
                            }
                        }).start();
                    }

                    // Success here means the order was created and handed off, not that it was
                    // paid; on the QR path, showQrCode may later call the callback again with
                    // false.
                    if (callback != null) {
                        callback.onResult(order, true, "");
                    }
                } else {
                    ToastUtil.show(httpTask.result.getErrorMsg());
                    // 回调报告失败
                    if (callback != null) {
                        callback.onResult(null, false, httpTask.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * Loads the order's parameter string through the image loader as a bitmap source and shows it
     * in a QrPayDlg, WeChat-styled when bWeiXinPay is true and Alipay-styled otherwise; only a
     * failed load reaches the callback.
     */
    public static void showQrCode(final Activity activity, final PayOrder payOrder, final PayResultCallback callback, final boolean bWeiXinPay) {
        AppComponents.getImageLoader().loadBitmapAsync(payOrder.getParaStr(), new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean bRet, final Bitmap bitmap, String path) {
                if (bRet && bitmap != null) {
                    if (bWeiXinPay) {
                        QrPayDlg.showWeiXinQr(activity, bitmap);
                    } else {
                        QrPayDlg.showAliQr(activity, bitmap);
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(payOrder, false, "获取支付订单失败");
                    }
                }
            }
        });
    }

    /**
     * Same context building and payType 2 as payWithHandler, with wxApi used for methods other
     * than the QR one.
     */
    public static void payWithWeiXin(final Activity activity, int payMethod,
             int vipType, int amount, int channel, final IWXAPI wxApi,
             final PayResultCallback callback) {

        JSONObject payContext = new JSONObject();
        try {
            payContext.put("viptype", vipType);
        } catch (JSONException e) {
        }
        submitWeiXinOrder(activity, payMethod, payContext.toString(), 2,
                amount, channel, wxApi, callback);
    }

    /**
     * 提交微信支付订单
     *
     * @param activity 当前的{@link Activity}
     * @param payMethod 支付方式
     * @param payContext 支付上下文参数
     * @param payType 支付类型
     * @param amount 支付金额
     * @param channel 支付分类
     * @param wxApi 微信API
     */
    public static void submitWeiXinOrder(final Activity activity, final int payMethod,
                String payContext, int payType, int amount,
                int channel, final IWXAPI wxApi,
                final PayResultCallback callback) {

        // The request body is built the same way as in submitDepositOrder, including the missing
        // paycontext when payContext fails to parse.
        DisplayUtil.hideSoftKeyboard(activity);
        final JSONObject param = new JSONObject();
        try {
            param.put("pay_method", payMethod);
            param.put("amount", amount);
            param.put("paytype", payType);
            param.put("paysrc", 5);
            param.put("channel", channel);

            JSONObject jsonContext = new JSONObject(payContext);
            jsonContext.put("orderid", PayOrder.getLastOrderId());

            param.put("paycontext", jsonContext.toString());
        } catch (JSONException e) {
        }

        LoadingDialog.show(activity, true);
        ApiHelper.sendRequestWithTag(activity, "/order/requiredepositorder", param, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTaskResult) {
                LoadingDialog.dismiss(activity);
                if (httpTaskResult.result.success) {
                    final PayOrder order = new PayOrder();
                    order.parseFrom(httpTaskResult.result.json);
                    PayOrder.saveLastOrderId(order.getOrderId());

                    if (payMethod == 5) { // 微信扫描二维码支付
                        // The success callback below runs right after the image load starts, so it
                        // can come before a failure report from showQrCode.
                        showQrCode(activity, order, callback, true);

                        if (callback != null) {
                            callback.onResult(order, true, "");
                        }
                    } else {
                        // For app payment, the parameter string is parsed as JSON holding the
                        // WeChat pay fields, which are copied into a PayReq.
                        WeiXinPayRequest weiXinPayRequest = new WeiXinPayRequest();
                        weiXinPayRequest.parseParams(order.getParaStr());
                        // A false return from sendReq is taken as WeChat not being installed: a
                        // toast is shown and the callback gets false with an empty message; wxApi
                        // must be non-null on this path.
                        if (!wxApi.sendReq(weiXinPayRequest.getPayReq())) {
                            ToastUtil.show(activity.getString(R.string.my_wallet_no_we_chat_installed_prompt));

                            if (callback != null) {
                                callback.onResult(order, false, "");
                            }
                        } else {
                            if (callback != null) {
                                callback.onResult(order, true, "");
                            }
                        }
                    }
                } else {
                    ToastUtil.show(httpTaskResult.result.getErrorMsg());
                    // 回调报告失败
                    if (callback != null) {
                        callback.onResult(null, false, httpTaskResult.result.getErrorMsg());
                    }
                }
            }
        });
    }

    /**
     * 支付结果检查
     *
     * @param activity 当前的{@link Activity}
     * @param checkIndex 第几次检查订单，第一次检查未成功时隔两秒后再检查一次
     * @param orderId 订单ID
     * @param payMethod 支付方式
     * @param callback   支付查询结果回调接口
     */
    public static void checkDepositOrder(final Activity activity, final int checkIndex, final long orderId,
                                         final int payMethod, final SheetStatusCallback callback) {
        // s_code 1 is reported as success. On the first check (checkIndex 1), -1 and 0 trigger one
        // more check with checkIndex 2 after two seconds; on a later check, -1 goes to
        // onSheetStatusSuccess with false and 0 goes to onSheetStatusFailed. Other values call
        // nothing. For example, a first reply of 0 followed by 1 ends in
        // onSheetStatusSuccess(true, msg, false).
        JSONObject param = new JSONObject();
        try {
            param.put("order_id", orderId);
            param.put("pay_method", payMethod);
        } catch (JSONException e) {
        }

        LoadingDialog.show(activity, true);
        ApiHelper.sendRequestWithTag(activity, "/order/checkdepositorder", param, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTaskResult) {
                LoadingDialog.dismiss(activity);
                if (httpTaskResult.result.success) {
                    // optInt returns 0 when s_code is missing, so such a reply follows the 0
                    // branch.
                    int s_code = httpTaskResult.result.json.optInt("s_code");
                    final String msg = httpTaskResult.result.json.optString("message");
                    // With a null callback the result is dropped and no retry is made either.
                    if (callback != null) {
                        if (s_code == 1) {
                            callback.onSheetStatusSuccess(true, msg, false);
                        } else if (s_code == -1) {
                            // 第一次检查未成功时，两秒后重查
                            if (1 == checkIndex) {
                                try {
                                    // The sleep runs inside the listener and blocks the delivering
                                    // thread for two seconds; if it is interrupted, neither the
                                    // retry nor any callback happens.
                                    Thread.sleep(2000);
                                    checkDepositOrder(activity, 2, orderId, payMethod, callback);
                                } catch (InterruptedException e) {
                                }
                            } else {
                                // checkIndex 1 took the retry branch, so the flag passed here is
                                // always false.
                                callback.onSheetStatusSuccess(false, msg, 1 == checkIndex);
                            }
                        } else if (s_code == 0) {
                            // 第一次检查未成功时，两秒后重查
                            if (1 == checkIndex) {
                                try {
                                    Thread.sleep(2000);
                                    checkDepositOrder(activity, 2, orderId, payMethod, callback);
                                } catch (InterruptedException e) {
                                }
                            } else {
                                callback.onSheetStatusFailed(msg, 1 == checkIndex);
                            }
                        }
                    }
                } else {
                    if (callback != null) {
                        // A failed request is reported at once with no retry, whatever checkIndex
                        // is.
                        callback.onSheetStatusFailed(httpTaskResult.result.getErrorMsg(), false);
                    }
                }
            }
        });
    }
}
