/*
 * Requests a new guest account and, if no session exists yet, stores the returned uid, password
 * and token as a guest session and persists it. The callback then gets the outcome once and is
 * dropped.
 */
package cn.cydevex.module.account;

import cn.cydevex.net.HttpTask;

import org.json.JSONObject;

/**
 * 游客注册
 *
 */
public class GuestRegisterTask implements HttpTask.OnTaskFinishListener {

    public interface GuestRegisterCallback {
        void onResult(boolean ok, String message);
    }

    GuestRegisterCallback callback;

    public GuestRegisterTask(GuestRegisterCallback callback) {
        this.callback = callback;
    }

    public void send() {
        JSONObject bodyJson = new JSONObject();
        AccountManagerImpl.getConfig().sendRequest(
                AccountApiPath.kGuestRegister.getPath(), bodyJson, this);
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        if (task.result.success) {
            // If a session appeared meanwhile, such as a finished login, it is kept and the guest
            // data is discarded, yet the callback still reports success.
            if (0 == AccountManagerImpl.getCurrent().getUid()) {
                JSONObject data = task.result.data;
                saveSession(data);
                refreshAccount();
            }
            if (callback != null) {
                callback.onResult(true, null);
            }
        } else {
            if (callback != null) {
                callback.onResult(false, task.result.errorMessage());
            }
        }
        callback = null;
    }


    private void saveSession(JSONObject data) {
        // Missing keys give uid 0 and empty password and token.
        long uid = data.optLong("mid");
        String password = data.optString("pw");
        String token = data.optString("token");
        AccountManagerImpl.getCurrent().setSession(true, uid, password, token);
    }

    private void refreshAccount() {
        AccountManagerImpl manager = AccountManagerImpl.getCurrent();
        manager.saveToPreferences();
    }
}
