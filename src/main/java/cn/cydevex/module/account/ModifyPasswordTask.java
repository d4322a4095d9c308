/*
 * Changes the account password. send posts the current token, the new password hashed through
 * PhoneUtil.hashPassword and the stored password as "old_pw". On success the reply's "pw" replaces
 * the stored password, and the account is saved before the callback reports success. On failure
 * the server's error text is passed on. The callback is cleared after the first result.
 */
package cn.cydevex.module.account;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.PhoneUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modify Password task
 */

public class ModifyPasswordTask implements HttpTask.OnTaskFinishListener {
    private PasswordCallback callback;
    private String password;
    private HttpTask task;

    public ModifyPasswordTask(String password, PasswordCallback callback) {
        this.password = password;
        this.callback = callback;
    }

    public void send() {
        JSONObject json = new JSONObject();

        try {
            json.put("token", AccountManager.getCurrent().getToken());
            json.put("pw", PhoneUtil.hashPassword(password));
            // The old password comes from the stored account, not from the caller, so callers
            // supply only the new one.
            json.put("old_pw",AccountManager.getCurrent().getPassword());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        task = AccountManager.getConfig().sendRequest(AccountApiPath.kModifyPassword.getPath(),
                json, this);
    }

    public void cancel() {
        // Valid only after send has assigned task.
        task.cancel();
    }

    @Override
    public void onTaskFinish(HttpTask finishedTask) {
        if (finishedTask.result.success) {
            saveResponse(finishedTask.result.data);
            refreshAccount();
            if (callback != null)
                callback.onResult(true,null);
        }
        else {
            if (callback != null)
                callback.onResult(false,finishedTask.result.errMsg());
        }
        callback = null;
    }

    private void saveResponse(JSONObject json) {
        // With the null fallback, a reply that lacks "pw" passes null to setPassword instead of
        // leaving the stored value alone.
        String pw = json.optString("pw",null);

        AccountManager manager = AccountManager.getCurrent();
        manager.setPassword(pw);
    }

    private void refreshAccount() {
        AccountManager.getCurrent().saveToPreferences();
    }

    public interface PasswordCallback {
        void onResult(boolean ok, String errMsg);
    }
}
