/*
 * Logs a user in by phone number and password. The constructor hashes the password once, and send
 * posts area, phone, that hash and the category to the login path, with this object as the
 * listener. onTaskFinish turns the reply into a result. A successful reply carrying a positive
 * "mid" is stored as the current session and profile, saved to preferences and reported as
 * success. A successful reply without a uid, or a failed request, is reported as a failure, and
 * the callback is cleared after the first result.
 */
package cn.cydevex.module.account;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.PhoneUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录账号.
 */
public class LoginTask implements HttpTask.OnTaskFinishListener {

    String area;
    String phone;
    int category;
    String passwordHash;
    HttpTask task;
    LoginCallback callback;

    public LoginTask(String area, String phone, String password, int category, LoginCallback callback) {
        this.area = area;
        this.phone = phone;
        // Only the hash is kept, and the same value is sent to the server and later stored with
        // the session.
        passwordHash = PhoneUtil.hashPassword(password);
        this.category = category;
        this.callback = callback;
    }

    public void send() {
        JSONObject httpParams = new JSONObject();

        try {
            // When phone is null the body stays empty, but the request is still sent.
            if (phone != null) {
                httpParams.put("area", area);
                httpParams.put("phone", phone);
                httpParams.put("pw", passwordHash);
                httpParams.put("cate", category);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Registering this instance as the listener is what routes the reply to onTaskFinish; task
        // keeps the request handle.
        task = AccountManager.getConfig().sendRequest(AccountApiPath.kLogin.getPath(), httpParams, this);
    }

    @Override
    public void onTaskFinish(HttpTask finishedTask) {
        if (finishedTask.result.success) {
            JSONObject data = finishedTask.result.data;
            // The bind-phone flag is read up front so a successful login can pass it on; it falls
            // back to false when data or the key is missing.
            boolean isNeedBindPhone = (data != null ? data.optBoolean("isneedbindphone"):false);
            if (hasUserId(data)) {
                saveLoginInfo(data);
                refreshAccount();
                AccountManager.getCurrent().saveLastLoginType(1);
                if (callback != null) {
                    // A callback implementing the bind variant receives only onLoginResultWithBind
                    // and never the plain onLoginResult.
                    if (callback instanceof LoginCallbackWithBind) {
                        ((LoginCallbackWithBind)callback).onLoginResultWithBind(true, 0, null,isNeedBindPhone);
                    }else{
                        callback.onLoginResult(true, 0, null);
                    }
                }
            } else {
                if (callback != null) {
                    if (callback instanceof LoginCallbackWithBind) {
                        ((LoginCallbackWithBind)callback).onLoginResultWithBind(false, 0, "解析数据失败",false);
                    }else{
                        callback.onLoginResult(false, 0, "解析数据失败");
                    }
                }
            }
        } else {
            if (callback != null) {
                if (callback instanceof LoginCallbackWithBind) {
                    ((LoginCallbackWithBind)callback).onLoginResultWithBind(false, finishedTask.result.errorCode, finishedTask.result.errMsg(),false);
                }else{
                    callback.onLoginResult(false, finishedTask.result.errorCode, finishedTask.result.errMsg());
                }
            }
        }
        // Nulling the callback limits each instance to one report; a repeated finish notification
        // then reaches no one.
        callback = null;
    }

    private boolean hasUserId(JSONObject data) {
        // optLong gives 0 for a missing or non-numeric "mid", so either case counts as a parse
        // failure.
        long uid = (data != null ? data.optLong("mid") : 0);
        return uid > 0;
    }

    private void saveLoginInfo(JSONObject data) {
        long uid = data.optLong("mid");
        String token = data.optString("token");
        AccountManager manager = AccountManager.getCurrent();
        // Stores the uid, the hash computed in the constructor and the token, then applies the
        // remaining profile fields from the same reply.
        manager.setSession(false, uid, passwordHash, token);
        manager.updateFromJson(data);
    }

    private void refreshAccount() {
        AccountManager.getCurrent().saveToPreferences();
    }

    public interface LoginCallbackWithBind extends LoginCallback {
        void onLoginResultWithBind(boolean ok, int errorCode, String errMsg, boolean isBindPhone);
    }

    public interface LoginCallback {
        void onLoginResult(boolean ok, int errCode, String errMsg);
    }
}
