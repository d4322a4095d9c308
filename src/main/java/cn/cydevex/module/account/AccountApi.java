/*
 * Declares the account requests the app can make, such as registration, login, password, phone and
 * profile changes and verification codes. Each request answers asynchronously through the callback
 * type of the task that carries it out. The default methods at the end are aliases that forward
 * straight to the abstract requests, so an implementation only has to provide the abstract ones.
 */
package cn.cydevex.module.account;

/**
 * 账号系统API
 *
 */
public interface AccountApi {
    void submitUserRequest(RegisterParams registerParams, RegisterTask.RegisterCallback callback);

    void requestLogin(String area, String phone, String passwordHash, int loginCategory,
                      LoginTask.LoginCallback callback);

    void requestFindPassword(String area, String phone, String code, String passwordHash,
                             FindPasswordTask.FindPasswordCallback callback);

    /**
     * When passwordMd5 is empty, AccountApiImpl sends the password already stored on the manager
     * instead of hashing a new one.
     */
    void requestModifyPhone(String area, String phone, String passwordMd5,
                               String code, ModifyPhoneTask.PhoneCallback callback);

    /**
     * A captchaId of 0 means no captcha answer; VerifyCodeTask then leaves captchaid and
     * captchacode out of the body.
     */
    void requestVerifyCode(String area, String phone, VerifyCodeTask.VerifyType vtype,
                           long captchaId, String captchaCode,
                           VerifyCodeTask.VerifyCodeCallback callback);

    void requestModifyPassword(String passwordHash,
                               ModifyPasswordTask.PasswordCallback callback);

    void requestSetAvatar(String avatar, SetAvatarTask.AvatarCallback callback);

    /**
     * AccountApiImpl hands this long to a ModifyBirthdayTask, and updateBirthday passes its
     * birthday value through here.
     */
    void fetchUserProfile(long userId, ModifyBirthdayTask.BirthdayCallback callback);

    // 修改昵称
    void requestSession(String name, ModifyNickNameTask.NickNameCallback callback);

    // The names the app uses for the requests above.

    default void register(RegisterParams registerParams, RegisterTask.RegisterCallback callback) {
        submitUserRequest(registerParams, callback);
    }

    default void setPassword(String area, String phone, String code, String password,
                             FindPasswordTask.FindPasswordCallback callback) {
        // The password goes into the passwordHash slot unchanged; FindPasswordTask hashes it
        // itself in its constructor.
        requestFindPassword(area, phone, code, password, callback);
    }

    default void modifyPhone(String area, String phone, String passwordMd5, String code,
                             ModifyPhoneTask.PhoneCallback callback) {
        requestModifyPhone(area, phone, passwordMd5, code, callback);
    }

    default void modifyPhoneNumber(String area, String phone, String passwordMd5, String code,
                                   ModifyPhoneTask.PhoneCallback callback) {
        // Same forwarding as modifyPhone; either name may be used.
        requestModifyPhone(area, phone, passwordMd5, code, callback);
    }

    default void sendVerifyCode(String area, String phone, VerifyCodeTask.VerifyType vtype,
                                long captchaId, String captchaCode,
                                VerifyCodeTask.VerifyCodeCallback callback) {
        requestVerifyCode(area, phone, vtype, captchaId, captchaCode, callback);
    }

    default void modifyPassword(String password, ModifyPasswordTask.PasswordCallback callback) {
        requestModifyPassword(password, callback);
    }

    /** The birthday in seconds. */
    default void updateBirthday(long birthday, ModifyBirthdayTask.BirthdayCallback callback) {
        // The birthday value becomes fetchUserProfile's long argument.
        fetchUserProfile(birthday, callback);
    }

    default void modifyNickName(String name, ModifyNickNameTask.NickNameCallback callback) {
        requestSession(name, callback);
    }
}
