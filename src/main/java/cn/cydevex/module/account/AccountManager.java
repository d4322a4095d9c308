package cn.cydevex.module.account;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Account facade. The only concrete instance is the AccountManagerImpl kept in the static instance
 * field.
 */
public abstract class AccountManager {
    public interface LoginStateListener {
        void onLoginStateChanged();
    }

    public interface InfoChangeListener {
        void onInfoChanged();
    }

    public interface LogoutListener {
        void onLogout();
    }

    /**
     * A handler must call the callback for logout to go on. One that never calls it stops the
     * logout at that point.
     */
    public interface BeforeLogoutHandler {
        void handleBeforeLogout(@NonNull AccountManagerImpl.LogoutCallback callback);
    }

    /**
     * 注册账号系统全生命周期只调用一次，
     * 即只有在程序启动时，调用才是有意义的。
     */
    public static AccountManager getInstance(AccountEnvironment config) {
        // Only the first call's config is used; later calls return the same instance and ignore
        // their argument. There is no locking, so make the first call once at startup on one
        // thread.
        if (null == instance) {
            instance = new AccountManagerImpl(config);
        }
        return instance;
    }

    protected static AccountManagerImpl instance;

    /**
     * The manager made by getInstance(config); null before that.
     */
    public static AccountManagerImpl getCurrent() {
        return instance;
    }

    public static AccountEnvironment getConfig() {
        return AccountManagerImpl.getConfig();
    }

    public abstract AccountApi getApi();

    public abstract void addBeforeLogoutHandler(BeforeLogoutHandler handler);
    public abstract void addLogoutListener(LogoutListener listener);
    public abstract void removeLogoutListener(LogoutListener listener);

    public abstract void addInfoChangeListener(InfoChangeListener listener);
    public abstract void removeInfoChangeListener(InfoChangeListener listener);

    public abstract void addLoginStateListener(LoginStateListener listener);
    public abstract void refreshSession(NonceAuthTask.NonceAuthCallback callback);

    public abstract void handleLoginIdentify(JSONObject dataJson);

    public abstract String getAvatar();
    public abstract String getToken();

    public abstract String getUserName();
    public abstract String getPhone();

    public abstract long getBirthday();
    public abstract long getUid();
    public abstract boolean isGuest();

    public abstract int getCategory();

    public abstract void logout();

    public abstract int getGov();

    public abstract void resetPendingState();

    public abstract String getCountry();

    public abstract void setSession(boolean guest, long uid, String password, String token);
    public abstract void updateFromJson(JSONObject json);
    public abstract void setPassword(String password);
    public abstract void setToken(String token);

    // The names the app uses for the members above.

    public long getUserId() {
        return getUid();
    }

    public long getCurrentUserId() {
        return getUid();
    }

    public long getId() {
        return getUid();
    }

    public long getCurrentUser() {
        return getUid();
    }

    public boolean isVisitor() {
        return isGuest();
    }

    public boolean isLoggedIn() {
        return !isGuest();
    }

    public String getNickName() {
        return getUserName();
    }

    public String getNickname() {
        return getUserName();
    }

    public String getAvatarUrl() {
        return getAvatar();
    }

    /**
     * A guest, or an account without a phone number, must bind a phone first.
     */
    public boolean isPhoneBindRequired() {
        return isGuest() || TextUtils.isEmpty(getPhone());
    }

    public boolean needsPhoneNumber() {
        return isPhoneBindRequired();
    }

    /**
     * Uploads the picture at avatarPath as the new avatar (AccountApi.requestSetAvatar).
     */
    public void setAvatar(String avatarPath, SetAvatarTask.AvatarCallback callback) {
        getApi().requestSetAvatar(avatarPath, callback);
    }

    /**
     * Clears the account kept on this device (the session and the profile fields a logout drops),
     * without a logout of its own: no logout handlers, events or guest request.
     */
    public abstract void clearAccount();
}
