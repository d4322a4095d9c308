/*
 * Turns each AccountApi call into a one-off task, keeping the latest task of each kind in a field
 * and cancelling the earlier one first, so a new request replaces one still in flight. Guest
 * registration is shared: callers queue callbacks, only one GuestRegisterTask runs at a time, and
 * a failure retries up to three sends per request, rechecking every ten minutes while offline.
 * Session refresh goes through NonceAuthTask, which starts with its nonce request. Stored account
 * data is read through AccountManagerImpl.getCurrent().
 */
package cn.cydevex.module.account;

import android.os.Handler;
import android.text.TextUtils;

import cn.cydevex.net.NetworkUtils;
import cn.cydevex.util.PhoneUtil;

import java.util.HashSet;

/**
 * 账户API调用
 * 登陆、注册、修改密码等
 *
 */
class AccountApiImpl implements AccountApi {
    /**
     * Each of these holds the most recent task of its kind so the next request of that kind can
     * cancel it; they are replaced, not cleared, when a task finishes.
     */
    private LoginTask loginTask;
    private RegisterTask authTask;
    private FindPasswordTask findPasswordTask;
    private ModifyPhoneTask phoneTask;
    private VerifyCodeTask verifyCodeTask;
    private ModifyPasswordTask modifyPasswordTask;
    private ModifyNickNameTask nonceTask;
    private ModifyBirthdayTask userProfileTask;
    private SetAvatarTask sessionCheckTask;

    /**
     * Non-null while a guest registration is in flight; its result callback sets it back to null.
     */
    private GuestRegisterTask guestTask;
    /**
     * Callbacks waiting for the running guest registration; being a HashSet, the same callback
     * object queued twice is notified once.
     */
    private final HashSet<GuestRegisterTask.GuestRegisterCallback> pendingCallbacks = new HashSet<>();
    /**
     * Sends made since the last requestGuestAccount call; retryGuestRegistration stops once this
     * reaches 3.
     */
    private int guestRetryCount;
    private NonceAuthTask sessionTask;

    @Override
    public void submitUserRequest(RegisterParams registerParams, RegisterTask.RegisterCallback callback) {
        if (authTask != null) {
            authTask.task.cancel();
        }

        authTask = new RegisterTask(registerParams, callback);
        authTask.send();
    }

    @Override
    public void requestLogin(String area, String phone, String passwordHash, int loginCategory,
                             LoginTask.LoginCallback callback) {
        if (loginTask != null) {
            loginTask.task.cancel();
        }

        loginTask = new LoginTask(area, phone, passwordHash, loginCategory, callback);
        loginTask.send();
    }

    @Override
    public void requestFindPassword(String area, String phone, String code, String passwordHash,
                                    FindPasswordTask.FindPasswordCallback callback) {
        if (findPasswordTask != null) {
            findPasswordTask.task.cancel();
        }

        findPasswordTask = new FindPasswordTask(area, phone, code, passwordHash, callback);
        findPasswordTask.send();
    }

    @Override
    public void fetchUserProfile(long userId, ModifyBirthdayTask.BirthdayCallback callback) {
        if (userProfileTask != null) {
            userProfileTask.cancel();
        }

        userProfileTask = new ModifyBirthdayTask(userId, callback);
        userProfileTask.send();
    }

    // 修改昵称
    @Override
    public void requestSession(String name, ModifyNickNameTask.NickNameCallback callback) {
        if (nonceTask != null) {
            nonceTask.cancel();
        }

        nonceTask = new ModifyNickNameTask(name, callback);
        nonceTask.send();
    }

    // 修改密码
    @Override
    public void requestModifyPassword(String passwordHash,
                                      ModifyPasswordTask.PasswordCallback callback) {
        if (modifyPasswordTask != null) {
            modifyPasswordTask.cancel();
        }

        modifyPasswordTask = new ModifyPasswordTask(passwordHash, callback);
        modifyPasswordTask.send();
    }

    // 修改手机号
    @Override
    public void requestModifyPhone(String area, String phone, String passwordMd5,
                                      String code, ModifyPhoneTask.PhoneCallback callback) {
        String passwordHash = null;
        // When passwordMd5 is null or empty the manager's stored password is sent as it is;
        // otherwise the given value is hashed with PhoneUtil.hashPassword first.
        if (TextUtils.isEmpty(passwordMd5)) {
            passwordHash = AccountManagerImpl.getCurrent().getPassword();
        } else {
            passwordHash = PhoneUtil.hashPassword(passwordMd5);
        }

        if (phoneTask != null) {
            phoneTask.cancel();
        }

        phoneTask = new ModifyPhoneTask(area, phone, passwordHash, code, callback);
        phoneTask.send();
    }

    @Override
    public void requestVerifyCode(String area, String phone, VerifyCodeTask.VerifyType vtype,
                                  long captchaId, String captchaCode,
                                  VerifyCodeTask.VerifyCodeCallback callback) {
        if (verifyCodeTask != null) {
            verifyCodeTask.task.cancel();
        }

        verifyCodeTask = new VerifyCodeTask(area, phone, vtype, captchaId, captchaCode, callback);
        verifyCodeTask.send();
    }

    @Override
    public void requestSetAvatar(String avatar, SetAvatarTask.AvatarCallback callback) {
        sessionCheckTask = new SetAvatarTask(avatar, callback);
        sessionCheckTask.send();
    }

    /**
     * A null callback still starts registration. Resetting the count gives each call a fresh
     * budget of three sends; if a registration is already running, the callback only joins the
     * queue.
     */
    public void requestGuestAccount(GuestRegisterTask.GuestRegisterCallback callback) {
        if (callback != null) {
            pendingCallbacks.add(callback);
        }
        guestRetryCount = 0;
        ensureGuestRegistered();
    }

    private void ensureGuestRegistered() {
        if (guestTask != null) {
            return;
        }
        // The result callback copies and clears the queue before notifying, so callbacks queued
        // while notifying wait for the next attempt instead of getting this result. Callers hear
        // about a failure even when a retry follows.
        guestTask = new GuestRegisterTask(new GuestRegisterTask.GuestRegisterCallback() {
            @Override
            public void onResult(boolean success, String error) {
                // Cleared first so a callback or the retry can start a new task through
                // ensureGuestRegistered.
                guestTask = null;
                HashSet<GuestRegisterTask.GuestRegisterCallback> callbacks = new HashSet<>(pendingCallbacks);
                pendingCallbacks.clear();
                for (GuestRegisterTask.GuestRegisterCallback callback : callbacks) {
                    callback.onResult(success, error);
                }
                if (!success) {
                    retryGuestRegistration();
                }
            }
        });
        guestTask.send();
        // Counted per send: the first send makes it 1, two failed retries make it 3, and the third
        // failure then ends the retries, so one request gives at most three sends.
        ++guestRetryCount;
    }

    private void retryGuestRegistration() {
        // A non-zero uid means a session already exists, so no further guest registration is
        // needed.
        if (0 != AccountManagerImpl.getCurrent().getUid()) {
            // 已经登陆
            return;
        }
        if (guestRetryCount >= 3) {
            return;
        }
        // Offline, it rechecks after 10 * 60 * 1000 = 600000 ms; this wait does not count as a
        // send, so it repeats until the network returns or a uid is set. new Handler() needs a
        // Looper on the calling thread.
        if (!NetworkUtils.isNetworkAvailable(AccountManagerImpl.getConfig().getContext())) {
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            retryGuestRegistration();
                        }
                    },
                    10 * 60 * 1000);
        } else {
            ensureGuestRegistered();
        }
    }

    /**
     * Cancels a previous refresh first; the new NonceAuthTask begins with requestNonce rather than
     * send.
     */
    public void requestSessionRefresh(long uid, String password, String loginIdentify,
                               NonceAuthTask.NonceAuthCallback callback) {
        if (sessionTask != null) {
            sessionTask.cancel();
        }
        sessionTask = new NonceAuthTask(uid, password, loginIdentify, callback);
        sessionTask.requestNonce();
    }
}
