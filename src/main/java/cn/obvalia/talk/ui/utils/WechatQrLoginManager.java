/*
 * Runs WeChat login by QR code. requestQrLogin stores the app id and callback, fetchSignature asks
 * the server for a signature, and authWithSignature passes it to the WeChat SDK. The SDK then
 * calls back through OAuthListener, first with the QR image and finally with the auth code. Each
 * stage reports failure through onError, and no result is delivered when the callback is null.
 */
package cn.obvalia.talk.ui.utils;

import android.text.TextUtils;

import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

public class WechatQrLoginManager implements OAuthListener {
    private String appId;
    private QrLoginCallback callback;

    public interface QrLoginCallback {
        void onQrcode(byte[] qrcode);

        void onError(String msg);

        void onCode(String code);
    }

    /**
     * A new call overwrites appId and callback, so any later result from an earlier request
     * reaches the new callback.
     */
    public void requestQrLogin(String appId, QrLoginCallback callback) {
        this.appId = appId;
        this.callback = callback;
        fetchSignature();
    }

    private void fetchSignature() {
        JSONObject extras = new JSONObject();
        try {
            extras.put("appid", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiHelper.sendRequest("/base/account/login/sdktsign", extras, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    // The signature fields must come inside an "ent" object. A successful response
                    // without it falls through to onError, like a failed request.
                    JSONObject extra = task.result.json.optJSONObject("ent");
                    if (extra != null) {
                        String nonceStr = extra.optString("noncestr");
                        String signature = extra.optString("signature");
                        String timeStamp = extra.optString("timestamp");
                        authWithSignature(nonceStr, timeStamp, signature);
                        return;
                    }
                }
                if (callback != null) {
                    callback.onError(task.result.getErrorMessage());
                }
            }
        });
    }

    private void authWithSignature(String nonceStr, String timeStamp, String signature) {
        IDiffDevOAuth diffDevOAuth = DiffDevOAuthFactory.getDiffDevOAuth();
        // Requests the snsapi_userinfo scope and passes this object as the listener, so the SDK
        // results arrive in the methods below.
        diffDevOAuth.auth(appId, "snsapi_userinfo", nonceStr, timeStamp, signature, this);
    }

    @Override
    public void onAuthGotQrcode(String url, byte[] bytes) {
        // A null or empty QR image is reported as an error with the fixed failure text instead of
        // being passed on.
        if (bytes != null && bytes.length != 0) {
            if (callback != null) {
                callback.onQrcode(bytes);
            }
        } else {
            if (callback != null) {
                callback.onError("授权失败");
            }
        }
    }

    @Override
    public void onQrcodeScanned() {
    }

    @Override
    public void onAuthFinish(OAuthErrCode oAuthErrCode, String authCode) {
        // Succeeds only when the SDK reports OK and the code is non-empty; anything else gives the
        // fixed failure text.
        if (oAuthErrCode != OAuthErrCode.WechatAuth_Err_OK || TextUtils.isEmpty(authCode)) {
            if (callback != null) {
                callback.onError("授权失败");
            }
        } else {
            if (callback != null) {
                callback.onCode(authCode);
            }
        }
    }
}
