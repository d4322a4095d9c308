/*
 * Posts a phone, area, verification type and code to the check endpoint and reports through
 * CheckVerifyCodeCallback whether the server accepted the code. send builds the body and keeps the
 * HttpTask so cancel can stop it; the network layer then calls onTaskFinish with the result.
 */
package cn.cydevex.module.account;

import android.text.TextUtils;

import cn.cydevex.net.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 验证手机验证码是否正确
 *
 */
public class CheckVerifyCodeTask implements HttpTask.OnTaskFinishListener {

    HttpTask task;
    private String phone;
    private VerifyCodeTask.VerifyType verifyType;
    private String code;
    private String action;
    private String area;

    /**
     * The callback must be non-null: onTaskFinish calls it without a check, and it is not cleared
     * afterwards.
     */
    public interface CheckVerifyCodeCallback {
        void onResult(boolean ok, String code, boolean needCaptcha,String message);
    }

    private CheckVerifyCodeTask.CheckVerifyCodeCallback callback;

    public CheckVerifyCodeTask(String area, String phone, String code,
                               VerifyCodeTask.VerifyType vtype,
                               CheckVerifyCodeTask.CheckVerifyCodeCallback callback) {
        this.phone = phone;
        this.verifyType = vtype;
        this.code = code;
        this.area = area;
        this.callback = callback;
    }

    public void send() {
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("phone", phone);
            bodyJson.put("area", area);
            // vtype is the wire string from VerifyType.toString(), for example reset_passwd for
            // kResetPassword; a null type leaves the key out.
            if (this.verifyType != null) {
                bodyJson.put("vtype", this.verifyType.toString());
            }
            bodyJson.put("version", 1);
            bodyJson.put("code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty action selects the kCheckVerifyCode path.
        task = AccountManagerImpl.getConfig().sendRequest(
                TextUtils.isEmpty(action) ? AccountApiPath.kCheckVerifyCode.getPath() : action,
                bodyJson, this);
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        boolean wasSuccess = false;
        if (task.result.success) {
            JSONObject dataJson = task.result.data;
            if (null != dataJson) {
                JSONObject entJson = dataJson.optJSONObject("ent");
                // Acceptance needs data.ent.ok to be true; a missing data or ent object counts as
                // a rejected code with no message.
                wasSuccess = entJson != null && entJson.optBoolean("ok");
            }
            if (wasSuccess) {
                callback.onResult(true, code,false, null);
            } else {
                callback.onResult(false, code,false, null);
            }
        } else {
            // Error code -4 is reported as needCaptcha true; in both error branches the server's
            // error message is passed on.
            boolean needCaptcha = task.result.errorCode == -4;
            if (needCaptcha) {
                String message = task.result.errorMessage();
                callback.onResult(false, code,true, message);
            } else {
                callback.onResult(false, code,false, task.result.errorMessage());
            }
        }
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }
}
