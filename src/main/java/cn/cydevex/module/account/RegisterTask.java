/*
 * Registers a new account. send builds the body from RegisterParams, hashes the password and adds
 * the current uid as "mid" when there is one, then posts it to the register path. A successful
 * reply with a positive "mid" becomes the new session: the uid, the reply's "pw" and its token are
 * stored, the profile is merged and saved, and success is reported. A success without a uid, or a
 * failed request, reports failure. The callback is cleared after the first result.
 */
package cn.cydevex.module.account;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.PhoneUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterTask implements HttpTask.OnTaskFinishListener {
    HttpTask task;
    RegisterParams params;
    RegisterCallback callback;

    public RegisterTask(RegisterParams params, RegisterCallback callback) {
        this.params = params;
        this.callback = callback;
    }

    public void send() {
        JSONObject httpParams = new JSONObject();
        try {
            long uid = AccountManager.getCurrent().getUid();
            // Only a positive uid is sent; 0 or a negative value leaves "mid" out.
            if (uid > 0) {
                httpParams.put("mid", uid);
            }

            httpParams.put("phone", params.phone);
            httpParams.put("area", params.area);
            httpParams.put("code", params.code);
            httpParams.put("pw", PhoneUtil.hashPassword(params.password));
            httpParams.put("name", params.nickName);
            httpParams.put("version", params.version);
            // gender 0, the field's default, or any negative value is omitted.
            if(params.gender>0) {
                httpParams.put("gender", params.gender);
            }
            // Only the exact value -1 is skipped: a birthday of 0 is still sent, while the default
            // -1 adds no key.
            if(params.birthday!=-1) {
                httpParams.put("birthday", params.birthday);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        task = AccountManager.getConfig().sendRequest(AccountApiPath.kRegister.getPath(),
                httpParams, this);
    }

    @Override
    public void onTaskFinish(HttpTask finishedTask) {
        if (finishedTask.result.success) {
            JSONObject data = finishedTask.result.data;
            if (hasUserId(data)) {
                saveLoginInfo(data);
                // saveLoginInfo sets only the session values, so the profile fields come from this
                // separate merge of the same reply.
                AccountManager.getCurrent().updateFromJson(data);
                refreshAccount();
                AccountManager.getCurrent().saveLastLoginType(1);
                if (callback != null)
                    callback.onRegisterResult(true, null);
            } else {
                if (callback != null)
                    callback.onRegisterResult(false, "解析数据失败");
            }
        } else {
            if (callback != null)
                callback.onRegisterResult(false, finishedTask.result.errMsg());
        }
        callback = null;
    }

    private boolean hasUserId(JSONObject data) {
        // A null reply or a missing "mid" gives 0, which counts as a parse failure.
        long uid = (data != null ? data.optLong("mid") : 0);
        return uid > 0;
    }

    private void saveLoginInfo(JSONObject data) {
        long uid = data.optLong("mid");
        // The stored password is the value the server returns, not the hash computed in send.
        String password = data.optString("pw");
        String token = data.optString("token");
        AccountManager.getCurrent().setSession(false,uid, password, token);
    }

    private void refreshAccount() {
        AccountManager.getCurrent().saveToPreferences();
    }

    public interface RegisterCallback {
        void onRegisterResult(boolean ok, String errMsg);
    }
}
