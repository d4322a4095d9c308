/*
 * Keeps the push client id bound to the signed-in account on the server. A client id from the push
 * channel is saved in shared preferences, and a bind request then pairs it with the account token.
 * Account info changes and heartbeats send the bind again until one succeeds. Before logout an
 * unbind request runs, and the logout callback is called when it finishes. Only one bind or unbind
 * request is tracked at a time in bindTask, and starting a new one cancels the one in flight.
 */
package cn.obvalia.talk.push;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.cydevex.module.account.AccountManager;
import cn.cydevex.module.account.AccountManagerImpl;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * push 绑定
 */
public class PushBinder implements AccountManager.BeforeLogoutHandler, AccountManager.InfoChangeListener {

    /**
     * Preferences key for the client id, so later binds, including those after a restart, can find
     * it without the push client resending it.
     */
    private static final String CLIENT_ID_KEY = "PushBinder.ClientID";
    /**
     * The one shared instance, created by the first getInstance call.
     */
    private static PushBinder instance;
    /**
     * The bind or unbind request in flight, or null; each request's finish listener and
     * cancelBindTask set it back to null.
     */
    private HttpTask bindTask;
    /**
     * True only when the last finished bind reported success; sendUnbind resets it, and
     * ensureBound reads it to decide whether to resend.
     */
    private boolean bound;

    private PushBinder() {

    }

    public static PushBinder getInstance() {
        if (null == instance) {
            instance = new PushBinder();
        }

        return instance;
    }

    /**
     * Account info changes lead to a bind and the pre-logout hook leads to an unbind, so binding
     * follows the login state from this call on.
     */
    public void register() {
        AppComponents.getAccountManager().addInfoChangeListener(this);
        AppComponents.getAccountManager().addBeforeLogoutHandler(this);
    }

    /**
     * 保存 clientId，并调用接口绑定 Push Id。
     */
    public void saveClientId(String clientId) {
        Logger.info("clientId: " + clientId);
        // A null or empty id is ignored, and any id saved earlier stays in use.
        if (TextUtils.isEmpty(clientId)) {
            return;
        }
        // apply updates the in-memory preferences at once, so sendBind below reads the new id even
        // before it is written to disk.
        AppComponents.getPrefs()
                .edit()
                .putString(CLIENT_ID_KEY, clientId)
                .apply();
        sendBind();
    }

    /**
     * 确保已经绑定，未绑定时重新绑定
     */
    public void ensureBound() {
        Logger.debug("bindSucc: " + bound);
        // Runs on every heartbeat, so a bind that failed or was never sent is retried until a
        // success sets bound.
        if (!bound) {
            sendBind();
        }
    }

    // 绑定 push id
    private void sendBind() {
        // Both values come from shared state rather than arguments, so every caller sends the same
        // request; nothing is sent until a client id and a login token both exist.
        String clientId = AppComponents.getPrefs().getString(CLIENT_ID_KEY, null);
        String token = AppComponents.getAccountManager().getToken();
        Logger.info("clientID: " + clientId + ", token: " + (TextUtils.isEmpty(token) ? "" : "***"));
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(token)) {
            return;
        }
        // Cancels a pending bind or unbind so that only the newest request can finish and set
        // bound.
        cancelBindTask();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            jsonObject.put("clientid", clientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bindTask = ApiHelper.sendRequest("/push/bind", jsonObject, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // Cleared first, so a later cancelBindTask does not try to cancel a finished task.
                bindTask = null;
                bound = task.result.success;
            }
        });
    }

    // 解绑 push id
    private void sendUnbind(final AccountManagerImpl.LogoutCallback callback) {
        // Marked unbound before anything is sent, whether or not the unbind later succeeds.
        bound = false;
        String clientId = AppComponents.getPrefs().getString(CLIENT_ID_KEY, null);
        String token = AppComponents.getAccountManager().getToken();
        Logger.info("clientID: " + clientId + ", token: " + (TextUtils.isEmpty(token) ? "" : "***"));
        if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(token)) {
            // Nothing to unbind: the logout goes on at once (it waits for this callback).
            if (null != callback) {
                callback.onLogout();
            }
            return;
        }
        // Cancels a bind still in flight so it cannot finish after this point and set bound back
        // to true.
        cancelBindTask();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("token", token);
            jsonObject.put("clientid", clientId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback runs when the request finishes, whatever task.result says, so a failed
        // unbind still lets the logout go on.
        bindTask = ApiHelper.sendRequest("/push/unbind", jsonObject, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                bindTask = null;
                if (null != callback) {
                    callback.onLogout();
                }
            }
        });
    }

    /**
     * Does nothing when no request is tracked; otherwise the task is cancelled and dropped, so its
     * finish listener is not relied on.
     */
    private void cancelBindTask() {
        if (null != bindTask) {
            bindTask.cancel();
            bindTask = null;
        }
    }

    @Override
    public void onInfoChanged() {
        sendBind();
    }

    @Override
    public void handleBeforeLogout(@NonNull AccountManagerImpl.LogoutCallback callback) {
        sendUnbind(callback);
    }
}
