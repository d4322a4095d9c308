/*
 * Changes the account phone number. send posts the token, the new phone, area, verification code
 * and the password the caller gave. On success the reply's "phone" is stored, along with the
 * caller's password when it is non-empty, and the account is saved before OnPhoneNumberModified
 * reports success. A failed request forwards the server's error text. The callback is cleared
 * after the first result, so later finishes report nothing.
 */
package cn.cydevex.module.account;

import android.text.TextUtils;

import cn.cydevex.net.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modify phone task
 */

public class ModifyPhoneTask implements HttpTask.OnTaskFinishListener {
    private PhoneCallback callback;
    private String phone;
    private String password;
    private HttpTask task;
    private String code, area;

    public ModifyPhoneTask(String area, String phone, String password,
                           String code, PhoneCallback callback) {
        this.phone = phone;
        this.code = code;
        this.area = area;
        this.password = password;
        this.callback = callback;
    }

    public void send() {
        JSONObject json = new JSONObject();

        try {
            json.put("token", AccountManager.getCurrent().getToken());
            json.put("phone", phone);
            json.put("area", area);
            json.put("code", code);
            // The password goes out exactly as passed in, because this class applies no hashing.
            json.put("pw", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        task = AccountManager.getConfig().sendRequest(AccountApiPath.kModifyPhone.getPath(),
                json, this);
    }

    /**
     * Requires send to have run first, since it cancels the handle send stores.
     */
    public void cancel() {
        task.cancel();
    }

    @Override
    public void onTaskFinish(HttpTask finishedTask) {
        if (finishedTask.result.success) {
            saveResponse(finishedTask.result.data);
            refreshAccount();
            if (callback != null)
                callback.OnPhoneNumberModified(true, null);
        } else {
            if (callback != null)
                callback.OnPhoneNumberModified(false, finishedTask.result.errMsg());
        }
        callback = null;
    }

    private void saveResponse(JSONObject json) {
        // The null fallback means a reply without "phone" hands null to setPhone.
        String phone = json.optString("phone", null);
        // An empty or null password leaves the stored one untouched; only a non-empty value
        // replaces it.
        if (!TextUtils.isEmpty(password))
            AccountManager.getCurrent().setPassword(password);
        AccountManager.getCurrent().setPhone(phone);
    }

    private void refreshAccount() {
        AccountManager.getCurrent().saveToPreferences();
    }

    public interface PhoneCallback {
        void OnPhoneNumberModified(boolean ok, String errMsg);
    }
}
