/*
 * Binds a WeChat account to the current user in two network steps. bindWechat starts WeChat
 * authorization, and the auth response must then be passed to onWechatAuthResp. That method trades
 * the code for an openid and token, and bindAccount posts them to the bind endpoint. One shared
 * instance holds the in-flight tasks and the caller's callback. Each outcome reaches the callback
 * once, after which it is cleared, and a successful bind also posts a BindSucc EventBus event
 * whether or not a callback is set.
 */
package cn.obvalia.talk.ui.utils;

import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.EnumValue;
import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

public class WechatBindManager {
    /**
     * Running task handles, kept so that cancelTasks can cancel them and cleared when each
     * finishes.
     */
    private HttpTask loginTask;
    private HttpTask bindTask;
    private BindCallback callback;

    public static WechatBindManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Cancels earlier work first. An earlier caller still waiting is told "cancelled" before its
     * callback is replaced.
     */
    public void bindWechat(BindCallback callback) {
        cancelTasks();
        this.callback = callback;
        WeChatHelper.getInstance().bindWeChat();
    }

    /**
     * Expects bindWechat to have set the callback; without it, auth failures go unreported, and a
     * bind success only posts the event.
     */
    public void onWechatAuthResp(SendAuth.Resp resp) {
        loginTask = WeChatHelper.getInstance().requestAccessToken(resp.code, new WeChatHelper.AuthCallback() {
            @Override
            public void onAuthSuccess(String openId, String token) {
                loginTask = null;
                bindAccount(openId, token);
            }

            @Override
            public void onAuthFailed(String msg) {
                loginTask = null;
                if (callback != null) {
                    callback.onAuthFail();
                    callback = null;
                }
            }
        });
    }

    /**
     * Sends the token and openid as the request body for the bind endpoint.
     */
    private void bindAccount(String openId, String token) {
        JSONObject extras = new JSONObject();
        try {
            extras.put("access_token", token);
            extras.put("openid", openId);
        } catch (JSONException e) {
        }
        bindTask = ApiHelper.sendRequest("/account/wechat/bind", extras, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                bindTask = null;
                if (task.result.success) {
                    de.greenrobot.event.EventBus.getDefault().post(new EnumValue(BindEvent.BindSucc));
                    if (callback != null) {
                        callback.onBindSucc();
                        callback = null;
                    }
                } else {
                    if (callback != null) {
                        callback.onBindFail(task.result.getErrorMessage());
                        callback = null;
                    }
                }
            }
        });
    }

    /**
     * Does not clear the callback; bindWechat overwrites it right after calling this.
     */
    private void cancelTasks() {
        if (loginTask != null) {
            loginTask.cancel();
            loginTask = null;
        }
        if (bindTask != null) {
            bindTask.cancel();
            bindTask = null;
        }
        if (callback != null) {
            callback.onBindFail("cancelled");
        }
    }

    /**
     * The instance is created when this holder class is first loaded, which happens on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        private static final WechatBindManager INSTANCE = new WechatBindManager();
    }

    public interface BindCallback {
        void onBindSucc();

        void onBindFail(String msg);

        void onAuthFail();
    }

    public enum BindEvent {
        BindSucc
    }
}
