/*
 * Authenticates an existing uid in two chained requests. requestNonce posts the mid, and its
 * listener passes the returned nonce to authenticate. authenticate posts a digest built from
 * password, nonce and mid. A successful reply is applied only if the current account still has the
 * same uid; the token and profile are then stored and saved before the callback fires. If the
 * failure result asks for logout, the current account is logged out first. task always refers to
 * the request in flight, so cancel stops whichever step is running.
 */
package cn.cydevex.module.account;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.PhoneUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 先请求nonce，再使用Nonce授权
 */

public class NonceAuthTask {
    private NonceAuthCallback callback;
    private long mid;
    private String password;
    /**
     * Holds the nonce request, then the auth request, or null between and after them; each
     * listener clears it first so cancel does not act on a finished request.
     */
    private HttpTask task;
    private String loginIdent;

    public interface NonceAuthCallback {
        void onResult(boolean ok, String errMsg);
    }

    public NonceAuthTask(long mid, String password, String loginIdent, NonceAuthCallback callback) {
        this.mid = mid;
        this.password = password;
        this.loginIdent = loginIdent;
        this.callback = callback;
    }

    public void requestNonce() {
        JSONObject json = new JSONObject();
        try {
            json.put("mid", mid);
        } catch (JSONException e) {
        }
        task = AccountManager.getConfig().sendRequest(AccountApiPath.kNonce.getPath(), json, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask finishedTask) {
                // Cleared before authenticate runs, which then replaces it with the second
                // request.
                NonceAuthTask.this.task = null;
                if (finishedTask.result.success) {
                    JSONObject data = finishedTask.result.data;
                    String nonce = data.optString("nonce");
                    authenticate(nonce);
                } else
                    notifyCallback(false, finishedTask.result.errMsg());
            }
        });
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void authenticate(String nonce) {
        // The digest input is the plain concatenation, with mid appended as decimal text: password
        // "p", nonce "n" and mid 42 give digest("pn42").
        String key = PhoneUtil.digest(password + nonce + mid);

        JSONObject json = new JSONObject();
        try {
            json.put("mid", mid);
            json.put("key", key);
            json.put("nonce", nonce);
            json.put("loginident", loginIdent);
        } catch (JSONException e) {
        }

        task = AccountManager.getConfig().sendRequest(AccountApiPath.kAuth.getPath(), json, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask finishedTask) {
                NonceAuthTask.this.task = null;

                // If a different account is current by the time the reply arrives, the reply is
                // dropped and the callback is never invoked.
                if ((AccountManager.getCurrent().getUid()) != mid)
                    return;

                if (finishedTask.result.success) {
                    JSONObject data = finishedTask.result.data;
                    saveLoginToken(data);
                    refreshAccount();
                    notifyCallback(true, null);
                } else {
                    // Logging out happens before the callback, so the listener already sees the
                    // logged-out state.
                    if (finishedTask.result.shouldLogout())
                        AccountManager.getCurrent().logoutWithReason(true, finishedTask.result.errMsg());
                    notifyCallback(false, finishedTask.result.errMsg());
                }
            }
        });
    }

    /**
     * Clearing after the call keeps the callback to one report per instance.
     */
    private void notifyCallback(boolean ok, String errMsg) {
        if (callback != null)
            callback.onResult(ok, errMsg);
        callback = null;
    }

    private void saveLoginToken(JSONObject json) {
        String token = json.optString("token");

        AccountManager manager = AccountManager.getCurrent();
        // Sets the token first, then merges the other profile fields from the same reply.
        manager.setToken(token);
        manager.updateFromJson(json);
    }

    private void refreshAccount() {
        AccountManager.getCurrent().saveToPreferences();
    }
}
