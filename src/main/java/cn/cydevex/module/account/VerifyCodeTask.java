/*
 * Asks the server to send a verification code to a phone for a given purpose, optionally with a
 * captcha answer, and reports through VerifyCodeCallback. VerifyType pairs each purpose with a
 * numeric value and the vtype string sent on the wire. send builds the body and keeps the HttpTask
 * for cancel; onTaskFinish reads the ent object, tells the caller whether a captcha is needed and
 * then drops the callback.
 */
package cn.cydevex.module.account;

import android.text.TextUtils;

import cn.cydevex.net.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发送手机验证码
 *
 */
public class VerifyCodeTask implements HttpTask.OnTaskFinishListener {
    public enum VerifyType {
        kRegister(1),
        kResetPassword(2),
        kModifyPhoneNumber(3),
        kCloseParentControl(4);

        /**
         * Numeric code used by getValue and fromValue; toString gives the wire string instead.
         */
        private int value;

        VerifyType(final int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Because toString is overridden, name() is the way to get the constant's name. Every
            // constant has a branch, so null is returned only for a constant added without one.
            if (equals(kRegister)) {
                // 注册
                return "register";
            } else if (equals(kResetPassword)) {
                // 重置密码
                return "reset_passwd";
            } else if (equals(kModifyPhoneNumber)) {
                return "upphone";
            } else if (equals(kCloseParentControl)) {
                return "close_class_check";
            }
            return null;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Linear search over values(): 3 gives kModifyPhoneNumber, and a value with no constant,
         * such as 5, gives null.
         */
        public static VerifyType fromValue(int value) {
            for (VerifyType e : values()) {
                if (e.getValue() == value) {
                    return e;
                }
            }
            return null;
        }
    }

    public interface VerifyCodeCallback {
        /**
         * ok is the transport result; status, captchaId and captchaUrl come from ent and carry
         * data only when ok is true.
         */
        void onResult(boolean ok, boolean status, long captchaId, String captchaUrl, boolean captchaRequired, String message);
    }

    HttpTask task;
    private String phone;
    private VerifyType verifyType;
    private String actionPath;
    private String area;
    private long captchaId;
    private String captchaCode;
    private VerifyCodeCallback callback;

    public VerifyCodeTask(String area, String phone, VerifyType vtype,
                          long captchaId, String captchaCode,
                          VerifyCodeCallback callback) {
        this.area = area;
        this.phone = phone;
        this.verifyType = vtype;
        this.captchaId = captchaId;
        this.captchaCode = captchaCode;
        this.callback = callback;
    }

    public void send() {
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("phone", this.phone);
            bodyJson.put("area", this.area);
            if (this.verifyType != null) {
                bodyJson.put("vtype", this.verifyType.toString());
            }
            // A captchaId of 0 means no captcha answer, so both captcha keys are left out.
            if (0 != captchaId) {
                bodyJson.put("captchaid", captchaId);
                bodyJson.put("captchacode", captchaCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty actionPath selects the kVerifyCode path.
        task = AccountManagerImpl.getConfig().sendRequest(
                TextUtils.isEmpty(this.actionPath) ? AccountApiPath.kVerifyCode.getPath() : this.actionPath,
                bodyJson, this);
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        if (task.result.success) {
            JSONObject resultJson = task.result.data;
            // With a transport success but null data no callback is made; the callback is still
            // cleared below.
            if (resultJson != null) {
                JSONObject entObj = resultJson.optJSONObject("ent");
                // A missing ent is read as empty: status false, captchaId 0 and an empty
                // captchaUrl.
                if (entObj == null) {
                    entObj = new JSONObject();
                }
                // status is true only for the integer 1.
                boolean status = entObj.optInt("status") == 1;
                long captchaId = entObj.optLong("captchaid");
                String captchaUrl = entObj.optString("captchaurl");
                if (this.callback != null) {
                    this.callback.onResult(true, status, captchaId, captchaUrl,false, null);
                }
            }
        } else {
            // -4 marks a captcha requirement; both error branches pass zeroed captcha data and the
            // server's message.
            boolean needCaptcha = (task.result.errorCode == -4);
            if (needCaptcha) {
                String message = task.result.errorMessage();
                if (this.callback != null) {
                    this.callback.onResult(false, false, 0, "",true, message);
                }
            } else {
                if (this.callback != null) {
                    this.callback.onResult(false, false, 0, "",false, task.result.errorMessage());
                }
            }
        }
        // Cleared so the callback runs at most once.
        this.callback = null;
    }

    public void cancel() {
        if (task != null) {
            task.cancel();
        }
    }
}
