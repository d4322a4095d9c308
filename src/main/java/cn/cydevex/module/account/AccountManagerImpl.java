/*
 * Holds the account's session and profile in fields, loads them from the AccountData preference
 * JSON when built and writes them back through saveToPreferences. Tasks push server results in
 * through setSession, updateFromJson and the setters; every change reaches info-change listeners,
 * and a uid or guest change also reaches login-state listeners posted on a Handler. Logout runs
 * the before-logout handlers one at a time, clears the session, starts a guest registration and
 * posts kBeforeLoggedOut and kLoggedOut on EventBus. The constructor registers on EventBus so
 * auth-failure events trigger a throttled session refresh, and getConfig needs the instance made
 * by AccountManager.getInstance.
 */
package cn.cydevex.module.account;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.cydevex.EnumValue;
import cn.cydevex.data.picture.Picture;
import cn.cydevex.net.HttpEventType;
import cn.cydevex.util.Logger;
import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账户数据管理
 *
 */
public class AccountManagerImpl extends AccountManager {
    private String avatar;
    private String userName;
    private String englishName;
    private long birthday;  //生日
    /**
     * Kept in the form callers pass in; FindPasswordTask stores the hashed password, and
     * requestModifyPhone reuses this value as the hash when no new password is typed.
     */
    private String password;  //密码
    private String loginIdentify;
    private String phone;
    private String token;

    private String sign;
    private int gender;
    private int gov;
    private String audioBrief;
    private int audioLength;
    /**
     * Starts true so that with no saved data the account counts as a guest with uid 0.
     */
    private boolean guest = true;
    private int category;
    private String country;

    /**
     * 0 means there is no session; refreshSession and GuestRegisterTask branch on it.
     */
    private long uid;
    /**
     * Set after a logout clears the account: true with the server message when handleLoginIdentify
     * forced the logout, false for logout(); resetPendingState clears both.
     */
    private boolean pendingLogout;
    private String pendingLogoutReason;
    /**
     * elapsedRealtime of the last auth failure that started a refresh; 0 lets the first one
     * through.
     */
    private long lastAuthFailTime;

    /**
     * Copy-on-write sets let a listener add or remove itself during a notification loop without
     * ConcurrentModificationException, and ignore duplicate registrations.
     */
    private final CopyOnWriteArraySet<LoginStateListener> loginStateListeners =
            new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<InfoChangeListener> infoChangeListeners =
            new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<BeforeLogoutHandler> beforeLogoutHandlers =
            new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<LogoutListener> logoutListeners =
            new CopyOnWriteArraySet<>();
    private AccountApiImpl api;
    private AccountEnvironment config;

    public AccountManagerImpl(AccountEnvironment config) {
        this.config = config;
        api = new AccountApiImpl();
        // Saved data is loaded before EventBus registration, so any event delivered afterwards
        // sees the stored uid.
        loadFromPreferences();
        EventBus.getDefault().register(this);
    }

    public static AccountManagerImpl getCurrent() {
        return instance;
    }

    public static AccountEnvironment getConfig() {
        // Throws NullPointerException before AccountManager.getInstance has created the instance;
        // every task's getConfig().sendRequest depends on it.
        return getCurrent().config;
    }

    private void loadFromPreferences() {
        String content = config.getPreferences().getString("AccountData", null);
        if (content == null) {
            return;
        }

        // If the text does not parse, the JSONObject constructor throws before any field is set,
        // so every default stays (uid 0, guest true). Missing keys fall back to opt defaults: an
        // empty string for most strings, null for tk, login_identify, ph and audio, and 1 for
        // cate.
        try {
            JSONObject data = new JSONObject(content);
            uid = data.optLong("uid");
            password = data.optString("pw");
            userName = data.optString("un");
            birthday = data.optLong("birthday");
            token = data.optString("tk", null);
            loginIdentify = data.optString("login_identify", null);
            phone = data.optString("ph", null);
            avatar = data.optString("avatar");
            sign = data.optString("sign");
            englishName = data.optString("enname");
            audioBrief = data.optString("audio", null);
            audioLength = data.optInt("audio_du");
            gender = data.optInt("gender", 0);
            gov = data.optInt("gov", 0);
            guest = data.optBoolean("guest", true);
            category = data.optInt("cate", 1);
            country = data.optString("country");
        } catch (JSONException ignored) {
        }
    }

    public void saveToPreferences() {
        // JSONObject.put with a null value removes the key, so null fields are left out and reload
        // as the defaults above. The phone is written only when non-empty, so an empty phone
        // reloads as null.
        JSONObject data = new JSONObject();
        try {
            data.put("uid", uid);
            data.put("pw", password);
            data.put("un", userName);
            data.put("birthday", birthday);
            data.put("tk", token);
            data.put("login_identify", loginIdentify);
            if (!TextUtils.isEmpty(phone)) {
                data.put("ph", phone);
            }
            data.put("avatar", avatar);
            data.put("sign", sign);
            data.put("audio", audioBrief);
            data.put("audio_du", audioLength);
            data.put("gender", gender);
            data.put("guest", guest);
            data.put("gov", gov);
            data.put("enname", englishName);
            data.put("cate", category);
            data.put("country", country);
        } catch (JSONException ignored) {
        }

        SharedPreferences.Editor pref = config.getPreferences().edit();
        pref.putString("AccountData", data.toString());
        // commit writes synchronously on the calling thread.
        pref.commit();
    }

    public void setSession(boolean guest, long uid, String password, String token) {
        // Computed before the assignments: a guest with uid 5 becoming a non-guest with uid 5
        // notifies login-state listeners, while a new token with the same uid and guest flag only
        // notifies info listeners. Nothing is persisted here; callers follow with
        // saveToPreferences.
        boolean changed = this.uid != uid || this.guest != guest;
        this.guest = guest;
        this.uid = uid;
        this.password = password;
        this.token = token;

        if (changed) {
            notifyLoginStateChanged();
        }
        notifyInfoChanged();
    }

    /**
     * FindPasswordTask records type 1 here after a password reset signs the user in.
     */
    public void saveLastLoginType(int type) {
        config.getPreferences().edit().putInt("last_login_type", type).commit();
    }

    @Override
    public AccountApi getApi() {
        return api;
    }

    public Picture getAvatarImage() {
        return config.createUploadRequest(gender, avatar);
    }

    @Override
    public String getAvatar() {
        return avatar;
    }

    @Override
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        // Notifies info listeners but does not persist; saveToPreferences must follow to keep the
        // token.
        this.token = token;
        notifyInfoChanged();
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // Neither notifies nor persists.
        this.password = password;
    }

    @Override
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
        notifyInfoChanged();
        // The own-profile pages refresh through their logout listeners, so keep notifying them.
        notifyLogoutListeners();
    }

    @SuppressLint("WrongConstant")
    @Override
    public int getGov() {
        // Keeps only the low 8 bits: 0x1FF (511) gives 0xFF (255) and -1 gives 255.
        return gov & 0xFF;
    }

    @Override
    public long getBirthday() {
        return birthday;
    }

    @Override
    public long getUid() {
        return uid;
    }

    public void updateFromJson(JSONObject json) {
        // loginident and phone keep their current values when absent. Without member_info nothing
        // else changes and no listener fires. The member_info fields are replaced wholesale:
        // missing ones become empty, 0 or cate 1, except gov, which keeps its value, and
        // audiobrief, which becomes null. Nothing is persisted here.
        loginIdentify = json.optString("loginident", loginIdentify);
        phone = json.optString("phone", phone);
        JSONObject memberInfoJson = json.optJSONObject("member_info");
        if (memberInfoJson == null) {
            return;
        }

        userName = memberInfoJson.optString("name");
        englishName = memberInfoJson.optString("enname");
        birthday = memberInfoJson.optLong("birthday");
        avatar = memberInfoJson.optString("avatar");
        sign = memberInfoJson.optString("sign");
        gender = memberInfoJson.optInt("gender");
        gov = memberInfoJson.optInt("gov", gov);
        audioBrief = memberInfoJson.optString("audiobrief", null);
        audioLength = memberInfoJson.optInt("audiolength");
        category = memberInfoJson.optInt("cate", 1);
        country = memberInfoJson.optString("country");
        notifyInfoChanged();
        notifyLogoutListeners();
    }

    @Override
    public boolean isGuest() {
        return guest;
    }

    @Override
    public int getCategory() {
        return category;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public void logout() {
        // A user-started logout leaves pendingLogout false and the reason null.
        logoutWithReason(false, null);
    }

    @Override
    public void resetPendingState() {
        pendingLogout = false;
        pendingLogoutReason = null;
    }

    void logoutWithReason(final boolean pending, final String reason) {
        // Handlers run on a copy so each can be removed as it finishes without touching the
        // registered set. After the last one calls back, kBeforeLoggedOut is posted while the old
        // session is still present, the account is cleared, a guest registration starts (its
        // result is stored because uid is now 0), the pending flags are set, and kLoggedOut is
        // posted.
        runBeforeLogoutHandlers(
                new CopyOnWriteArraySet<>(beforeLogoutHandlers),
                new LogoutCallback() {
                    @Override
                    public void onLogout() {
                        EnumValue event = new EnumValue(AccountStateType.kBeforeLoggedOut);
                        EventBus.getDefault().post(event);
                        clearAccount();
                        api.requestGuestAccount(null);
                        pendingLogout = pending;
                        pendingLogoutReason = reason;

                        event = new EnumValue(AccountStateType.kLoggedOut);
                        EventBus.getDefault().post(event);
                    }
                });
    }

    @Override
    public void clearAccount() {
        // uid 0 with guest true marks "no session". The guest task a logout starts stores its
        // result only while uid is 0.
        setSession(true, 0, null, null);
        // Besides the session only these four fields are reset; name, phone and the other profile
        // fields keep their values in memory and in the saved data.
        avatar = null;
        loginIdentify = null;
        birthday = 0;
        category = 1;
        saveToPreferences();
        notifyLogoutListeners();
    }

    public interface LogoutCallback {
        void onLogout();
    }

    @Override
    public void refreshSession(NonceAuthTask.NonceAuthCallback callback) {
        // With uid 0 a guest registration is requested and the callback is not used; otherwise a
        // nonce-based refresh sends the stored password, with loginIdentify only for a non-guest
        // account.
        if (0 == uid) {
            // 访客登录
            api.requestGuestAccount(null);
        } else {
            String loginId = null;
            if(!guest){
                loginId = loginIdentify;
            }
            this.api.requestSessionRefresh(this.uid,
                    this.password,
                    loginId, callback);
        }
    }

    @Override
    public void handleLoginIdentify(JSONObject json) {
        // optString returns an empty string for a missing key, which the check below ignores. Only
        // a non-empty value equal to the stored one forces a pending logout carrying msg as its
        // reason.
        String loginIdentify = json.optString("loginident");
        String reason = json.optString("msg");

        Logger.info("loginIdentify: " + loginIdentify +
                ", mLoginIdentify: " + this.loginIdentify);

        if (TextUtils.isEmpty(loginIdentify) ||
                !loginIdentify.equals(this.loginIdentify)) {
            return;
        }
        logoutWithReason(true, reason);
    }


    @Override
    public void addLoginStateListener(LoginStateListener listener) {
        loginStateListeners.add(listener);
    }

    @Override
    public void addInfoChangeListener(InfoChangeListener listener) {
        infoChangeListeners.add(listener);
    }

    @Override
    public void removeInfoChangeListener(InfoChangeListener listener) {
        infoChangeListeners.remove(listener);
    }

    @Override
    public void addBeforeLogoutHandler(BeforeLogoutHandler handler) {
        this.beforeLogoutHandlers.add(handler);
    }

    @Override
    public void addLogoutListener(LogoutListener listener) {
        logoutListeners.add(listener);
    }

    @Override
    public void removeLogoutListener(LogoutListener listener) {
        logoutListeners.remove(listener);
    }

    private void notifyLoginStateChanged() {
        // new Handler() binds to the calling thread's Looper, so this needs a thread that has one;
        // listeners run on a later pass of that loop, after setSession returns.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (LoginStateListener listener : loginStateListeners) {
                    listener.onLoginStateChanged();
                }
            }
        });
    }

    private void notifyInfoChanged() {
        // Runs synchronously on the calling thread.
        for (InfoChangeListener listener : infoChangeListeners) {
            listener.onInfoChanged();
        }
    }

    private void runBeforeLogoutHandlers(@NonNull final CopyOnWriteArraySet<BeforeLogoutHandler> handlers,
                                         @NonNull final LogoutCallback callback) {
        // Each handler gets a callback that removes it from the working copy and recurses, so
        // handlers run strictly in turn: with A and B, A runs, A's callback removes A and B runs,
        // B's callback empties the set and the final callback fires. A handler that never calls
        // back stops the logout; with no handlers the final callback runs at once.
        Iterator<BeforeLogoutHandler> it = handlers.iterator();
        if (it.hasNext()) {
            final BeforeLogoutHandler handler = it.next();
            handler.handleBeforeLogout(new LogoutCallback() {
                @Override
                public void onLogout() {
                    handlers.remove(handler);
                    runBeforeLogoutHandlers(handlers, callback);
                }
            });
        } else {
            callback.onLogout();
        }
    }

    private void notifyLogoutListeners() {
        // Called by clearAccount, updateFromJson and setPhone, so these listeners also fire on
        // profile changes, not only on logout.
        for (LogoutListener listener : logoutListeners) {
            listener.onLogout();
        }
    }

    /**
     * EventBus delivers this on the main thread. A refresh happens at most once per 60 s: failures
     * at 100000 ms and 130000 ms refresh on the first, and the second is dropped because 160000 is
     * not below 130000.
     */
    public void onEventMainThread(EnumValue event) {
        if (HttpEventType.kEventAuthFail == event.getType()) {
            Logger.warn("onEventAuthFail userId: " + uid);
            long time = SystemClock.elapsedRealtime();
            if (lastAuthFailTime + 60 * 1000 < time) {
                lastAuthFailTime = time;
                refreshSession(null);
            }
        }
    }
}
