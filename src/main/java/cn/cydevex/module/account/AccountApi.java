package cn.cydevex.module.account;

/**
 * 账号系统API
 *
 */
public interface AccountApi {
    /**
     * In AccountApiImpl each of these requests replaces a still-running request of the same kind,
     * except requestSetAvatar.
     */
    void submitUserRequest(RegisterParams registerParams, RegisterTask.RegisterCallback callback);

    void requestLogin(String area, String phone, String passwordHash, int loginCategory,
                      LoginTask.LoginCallback callback);

    /**
     * The implementation hashes the passed password itself before sending it.
     */
    void requestFindPassword(String area, String phone, String code, String passwordHash,
                             FindPasswordTask.FindPasswordCallback callback);

    void requestModifyPhone(String area, String phone, String passwordMd5,
                               String code, ModifyPhoneTask.PhoneCallback callback);

    void requestVerifyCode(String area, String phone, VerifyCodeTask.VerifyType vtype,
                           long captchaId, String captchaCode,
                           VerifyCodeTask.VerifyCodeCallback callback);

    void requestModifyPassword(String passwordHash,
                               ModifyPasswordTask.PasswordCallback callback);

    void requestSetAvatar(String avatar, SetAvatarTask.AvatarCallback callback);

    void fetchUserProfile(long userId, ModifyBirthdayTask.BirthdayCallback callback);

    // 修改昵称
    void requestSession(String name, ModifyNickNameTask.NickNameCallback callback);
}
