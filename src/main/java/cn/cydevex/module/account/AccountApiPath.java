/*
 * Names each account endpoint and resolves it to a request path: getPath first asks the configured
 * AccountEnvironment for an override and otherwise falls back to a built-in relative path.
 */
package cn.cydevex.module.account;

/**
 * 账号系统功能接口列表
 *
 */
public enum AccountApiPath {
    kLogin,
    kRegister,
    kLoginRegister,
    kNonce,
    kAuth,
    kGuestRegister,
    kOpenLogin,
    kVerifyCode,
    kCheckVerifyCode,
    kFindPassword,
    kModifyPhone,
    kModifyPassword,
    kModifyNickName,
    kModifyEnglishName,
    kSetAvatar,
    kModifyGender,
    kModifyBirthDay,
    kModifySign,
    kModifyAudioBrief,
    kAreaCodes;

    /**
     * Needs AccountManager.getInstance to have run, because getConfig reads the current manager's
     * environment. Any non-null override wins, even an empty one. Every constant has a case below,
     * so the final null is reached only for a constant added without one.
     */
    public String getPath() {
        String path = AccountManagerImpl.getConfig().getApiUrl(this);
        if (null != path) {
            return path;
        }

        switch (this) {
            case kLogin:
                return "/account/login";
            case kRegister:
                return "/account/register";
            case kLoginRegister:
                return "/account/login/register";
            case kNonce:
                return "/account/nonce_uptoken";
            case kAuth:
                return "/account/uptoken";
            case kGuestRegister:
                return "/account/register_guest";
            case kOpenLogin:
                return "/account/thirdparty";
            case kVerifyCode:
                // This is the one built-in path under /base rather than /account.
                return "/base/account/vcode/get";
            case kCheckVerifyCode:
                return "/account/vcode/check";
            case kFindPassword:
                return "/account/reset_password";
            case kModifyPhone:
                return "/account/update_phone";
            case kModifyPassword:
                return "/account/up_password";
            case kModifyNickName:
                return "/account/update_name";
            case kSetAvatar:
                return "/account/set_avatar";
            case kModifyGender:
                return "/account/update_gender";
            case kModifyBirthDay:
                return "/account/update_birthday";
            case kModifySign:
                return "/account/update_sign/v2";
            case kModifyAudioBrief:
                return "/account/set_audio_brief";
            case kAreaCodes:
                return "/account/areacodes";
            case kModifyEnglishName:
                return "/account/update_enname";
        }

        return null;
    }
}
