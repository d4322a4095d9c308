package cn.obvalia.talk.ui.my;

import cn.cydevex.module.account.VerifyCodeTask;

import java.io.Serializable;

/**
 * What the verify-code screen needs from the screen that asked for a code: the phone (with its
 * country code), the password typed so far, what the code is for, and whether a picture code must
 * go with the next request.
 */
public class RegisterOption implements Serializable {
    private final String countryCode;
    private final String phone;
    private final String password;
    private final VerifyCodeTask.VerifyType verifyType;
    private boolean needPictureCode;
    private long pictureCodeId;
    private String pictureCodeUrl;

    public RegisterOption(String countryCode, String phone, String password,
                          VerifyCodeTask.VerifyType verifyType) {
        this.countryCode = countryCode;
        this.phone = phone;
        this.password = password;
        this.verifyType = verifyType;
    }

    public void setPictureCode(boolean needPictureCode, long pictureCodeId, String pictureCodeUrl) {
        this.needPictureCode = needPictureCode;
        this.pictureCodeId = pictureCodeId;
        this.pictureCodeUrl = pictureCodeUrl;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getPhone() {
        return phone;
    }

    public String getPassword() {
        return password;
    }

    public VerifyCodeTask.VerifyType getVerifyType() {
        return verifyType;
    }

    public boolean isNeedPictureCode() {
        return needPictureCode;
    }

    public long getPictureCodeId() {
        return pictureCodeId;
    }

    public String getPictureCodeUrl() {
        return pictureCodeUrl;
    }
}
