package cn.obvalia.talk.ui.utils;

import android.app.Activity;
import android.text.TextUtils;

import cn.cydevex.module.account.AccountApiPath;
import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.AccountManagerImpl;
import cn.cydevex.module.account.LoginTask;
import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.app.TalkApplication;

import com.alvevel.reading.R;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Third-party login (AppComponents.getLoginHelper()): QQ or WeChat authorises the user, the
 * openid and access token are posted to /account/thirdparty through the account module, and the
 * session it returns is saved as a phone login's is. The outcome goes to the caller's
 * LoginCallbackWithBind, whose last argument tells that the account still has to bind a phone.
 */
public class LoginHelper {

    /**
     * Called once the platform has authorised the user, just before the app's own login request.
     */
    public interface PreLoginCallback {
        void onPrepare();
    }

    // The WeChat login waiting for WeChat's answer (onAuthResp); a new login replaces it.
    private LoginTask.LoginCallbackWithBind pendingCallback;
    private PreLoginCallback pendingPrepare;

    public void login(Activity activity, ShareConfig.SharePlatform platform,
                      LoginTask.LoginCallbackWithBind callback, PreLoginCallback prepare) {
        thirdPartyLogin(activity, platform, callback, prepare);
    }

    /**
     * QQ and WeChat only; another platform fails at once.
     */
    public void thirdPartyLogin(Activity activity, final ShareConfig.SharePlatform platform,
                                final LoginTask.LoginCallbackWithBind callback,
                                final PreLoginCallback prepare) {
        if (platform == ShareConfig.SharePlatform.kQQ) {
            TencentShareManager.getInstance().login(activity, new IUiListener() {
                @Override
                public void onComplete(Object response) {
                    JSONObject json = response instanceof JSONObject ? (JSONObject) response : null;
                    String openId = json == null ? null : json.optString("openid");
                    String token = json == null ? null : json.optString("access_token");
                    if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(token)) {
                        fail(callback, TalkApplication.getInstance().getString(R.string.login_auth_failed));
                    } else {
                        openLogin(platform, openId, token, callback, prepare);
                    }
                }

                @Override
                public void onError(UiError error) {
                    fail(callback, error == null || TextUtils.isEmpty(error.errorMessage)
                            ? TalkApplication.getInstance().getString(R.string.login_auth_failed)
                            : error.errorMessage);
                }

                @Override
                public void onCancel() {
                    fail(callback, TalkApplication.getInstance().getString(R.string.login_cancelled));
                }
            });
        } else if (platform == ShareConfig.SharePlatform.kWeiXin) {
            if (!WeChatHelper.isWeChatInstalled(activity)) {
                fail(callback, activity.getString(R.string.wx_not_install));
                return;
            }
            pendingCallback = callback;
            pendingPrepare = prepare;
            WeChatHelper.getInstance().loginWeChat();
        } else {
            fail(callback, activity.getString(R.string.login_auth_failed));
        }
    }

    /**
     * WeChat's answer to loginWeChat (from WXEntryActivity). Ignored when no WeChat login waits.
     */
    public void onAuthResp(SendAuth.Resp resp) {
        LoginTask.LoginCallbackWithBind callback = pendingCallback;
        PreLoginCallback prepare = pendingPrepare;
        pendingCallback = null;
        pendingPrepare = null;
        if (callback == null) {
            return;
        }

        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            loginWithWxCode(resp.code, callback, prepare);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            fail(callback, TalkApplication.getInstance().getString(R.string.login_cancelled));
        } else {
            fail(callback, TextUtils.isEmpty(resp.errStr)
                    ? TalkApplication.getInstance().getString(R.string.login_auth_failed) : resp.errStr);
        }
    }

    /**
     * Logs in with a WeChat authorisation code (from the WeChat app or the QR screen): the code is
     * exchanged for openid and access token first.
     */
    public void loginWithWxCode(String code, final LoginTask.LoginCallbackWithBind callback,
                                final PreLoginCallback prepare) {
        WeChatHelper.getInstance().requestAccessToken(code, new WeChatHelper.AuthCallback() {
            @Override
            public void onAuthSuccess(String openId, String accessToken) {
                openLogin(ShareConfig.SharePlatform.kWeiXin, openId, accessToken, callback, prepare);
            }

            @Override
            public void onAuthFailed(String error) {
                fail(callback, error);
            }
        });
    }

    private void openLogin(ShareConfig.SharePlatform platform, String openId, String accessToken,
                           final LoginTask.LoginCallbackWithBind callback, PreLoginCallback prepare) {
        if (prepare != null) {
            prepare.onPrepare();
        }

        JSONObject params = new JSONObject();
        try {
            params.put("type", platform.getValue());
            params.put("openid", openId);
            params.put("access_token", accessToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        AccountManager.getConfig().sendRequest(AccountApiPath.kOpenLogin.getPath(), params,
                new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (!task.result.success) {
                            if (callback != null) {
                                callback.onLoginResultWithBind(false, task.result.errorCode,
                                        task.result.errMsg(), false);
                            }
                            return;
                        }

                        JSONObject data = task.result.data;
                        long uid = data == null ? 0 : data.optLong("mid");
                        // As with a phone login, a reply without a positive mid is no login.
                        if (uid <= 0) {
                            fail(callback, TalkApplication.getInstance().getString(R.string.login_auth_failed));
                            return;
                        }

                        AccountManagerImpl manager = AccountManager.getCurrent();
                        manager.setSession(false, uid, "", data.optString("token"));
                        manager.updateFromJson(data);
                        manager.saveToPreferences();
                        manager.saveLastLoginType(2);
                        if (callback != null) {
                            callback.onLoginResultWithBind(true, 0, null, data.optBoolean("isneedbindphone"));
                        }
                    }
                });
    }

    private static void fail(LoginTask.LoginCallbackWithBind callback, String message) {
        if (callback != null) {
            callback.onLoginResultWithBind(false, 0, message, false);
        }
    }
}
