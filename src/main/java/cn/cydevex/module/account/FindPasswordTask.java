/*
 * Resets a password with a phone verification code and, on success, signs the user in with the
 * returned account. The constructor hashes the typed password, and send posts phone, area, code
 * and that hash. onTaskFinish stores the session and profile on AccountManagerImpl, persists them
 * and records login type 1 before calling back once.
 */
package cn.cydevex.module.account;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.PhoneUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *    找回密码
 *
 */
public class FindPasswordTask implements HttpTask.OnTaskFinishListener {

    HttpTask task;
    String area;
    String phone;
    String password;
    String code;

    public interface FindPasswordCallback {
        void onResult(boolean ok, String message);
    }

    FindPasswordCallback callback;

    /**
     * The hash is what gets sent and later kept as the session password, so the raw text is not
     * stored.
     */
    public FindPasswordTask(String area, String phone, String code, String passwordRaw, FindPasswordCallback callback) {
        this.phone = phone;
        this.area = area;
        this.code = code;
        this.callback = callback;

        //加密用户输入的密码
        this.password = PhoneUtil.hashPassword(passwordRaw);
    }

    public void send() {
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("phone", this.phone);
            bodyJson.put("area", this.area);
            bodyJson.put("code", this.code);
            bodyJson.put("pw", this.password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        task = AccountManagerImpl.getConfig().sendRequest(AccountApiPath.kFindPassword.getPath(), bodyJson, this);
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        if (task.result.success) {
            JSONObject dataJson = task.result.data;
            // A positive mid is the only success test; a transport success without one reports a
            // fixed parse-failure message.
            if (isSuccess(dataJson)) {
                // The session is set before updateFromJson and both come before saving, so the
                // saved data holds the new uid, hashed password, token and profile.
                saveSession(dataJson);
                refreshAccount();
                AccountManagerImpl.getCurrent().saveLastLoginType(1);
                if (callback != null) {
                    callback.onResult(true, null);
                }
            } else {
                if (callback != null) {
                    callback.onResult(false, "解析数据失败");
                }
            }
        } else {
            if (callback != null) {
                callback.onResult(false, task.result.errorMessage());
            }
        }
        // Cleared after the first finish so any later call reports nothing.
        callback = null;
    }

    private boolean isSuccess(JSONObject data) {
        // Null data or a mid of 0 or less gives false; a missing mid reads as 0.
        long userId = (data != null ? data.optLong("mid") : 0);
        return userId > 0;
    }

    private void saveSession(JSONObject data) {
        long uid = data.optLong("mid");
        String token = data.optString("token");
        AccountManagerImpl manager = AccountManagerImpl.getCurrent();
        // Marks the account as non-guest and stores the hashed password.
        manager.setSession(false, uid, password, token);
        manager.updateFromJson(data);
    }

    private void refreshAccount() {
        AccountManagerImpl manager = AccountManagerImpl.getCurrent();
        manager.saveToPreferences();
    }
}
