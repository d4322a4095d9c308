/*
 * Turns a WeChat order's parameter string into a WeChat SDK PayReq: parseParams reads the JSON
 * fields into private strings and copies them onto a new PayReq, which getPayReq returns.
 */
package com.alvevel.reading.vip.pay.order;

import com.tencent.mm.opensdk.modelpay.PayReq;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinPayRequest {
    private String appId;
    private String partnerId;
    private String prepayId;
    private String packageValue;
    private String nonceStr;
    private String timeStamp;
    private String sign;

    private PayReq payReq;

    public WeiXinPayRequest parseParams(String payParams) {
        try {
            // If the string is not valid JSON, this throws before payReq is created, so getPayReq
            // returns null, or the request from an earlier parseParams call.
            JSONObject jsonParams = new JSONObject(payParams);
            // optString yields an empty string for a missing key, so absent fields are sent empty
            // rather than null.
            appId = jsonParams.optString("appid");
            partnerId = jsonParams.optString("partnerid");
            prepayId = jsonParams.optString("prepayid");
            packageValue = jsonParams.optString("packagvalue");
            nonceStr = jsonParams.optString("noncestr");
            timeStamp = jsonParams.optString("timestamp");
            sign = jsonParams.optString("sign");
            payReq = new PayReq();
            payReq.appId = appId;
            payReq.partnerId = partnerId;
            payReq.prepayId = prepayId;
            payReq.packageValue = packageValue;
            payReq.nonceStr = nonceStr;
            payReq.timeStamp = timeStamp;
            payReq.sign = sign;
        } catch (JSONException e) {
        }

        return this;
    }

    public PayReq getPayReq() { return payReq; }

}
