package com.alvevel.reading.channel;

import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import com.alvevel.reading.user.profile.SelfProfileManager;
import com.alvevel.reading.user.profile.UserProfileDetail;

/**
 * 渠道功能开关，用于区分普通版和校园版的功能差异
 */
public class ChannelFeatures {

    /**
     * 普通版返回 true，校园版返回 false
     */
    public boolean isPurchaseEnabled() {
        return !isSchoolPackage();
    }

    /**
     * 普通版返回 true，校园版返回 false
     */
    public boolean isVipEnabled() {
        return !isSchoolPackage();
    }

    /**
     * 是否 GooglePlay 或校园版
     */
    public boolean isGooglePlayOrSchool() {
        // GooglePlay is told apart by the stored channel string, not by the package name.
        return isSchoolPackage() ||
                "googleplay".equals(AppComponents.getPrefsManager().getChannel());
    }

    /**
     * 是否校园版
     */
    public boolean isSchoolEdition() {
        return isSchoolPackage();
    }

    /**
     * 获取学校标识
     */
    public int getSchoolFlag() {
        // 1 for the school package, 0 for every other package.
        return isSchoolPackage() ? 1 : 0;
    }

    /**
     * 获取个人资料来源标识
     */
    public String getSubSource() {
        return isSchoolPackage() ? "picturebook_me_school" : "picturebook_vip_send_profile";
    }

    // The names callers ask by, each joined to one switch above. These say what the edition
    // offers; whether the user has paid is SelfProfileManager.isVip(), which callers check beside.

    /** VIP features shown in this edition (= isVipEnabled). */
    public boolean isEnabled() {
        return isVipEnabled();
    }

    public boolean isVip() {
        return isVipEnabled();
    }

    /** VIP-only pages stay locked to non-VIP users where this is true (= isVipEnabled). */
    public boolean isVipOpen() {
        return isVipEnabled();
    }

    /** The VIP purchase page may be opened (= isPurchaseEnabled). */
    public boolean isAvailable() {
        return isPurchaseEnabled();
    }

    public boolean isVipEntryEnabled() {
        return isPurchaseEnabled();
    }

    /** WeChat and QQ login are not offered on GooglePlay or in the school edition. */
    public boolean isWxLoginHidden() {
        return isGooglePlayOrSchool();
    }

    public boolean isThirdLoginHidden() {
        return isGooglePlayOrSchool();
    }

    /** The teacher/student login switch is hidden on GooglePlay only; schools keep it. */
    public boolean isShiftLoginHidden() {
        return isGooglePlayOrSchool() && !isSchoolPackage();
    }

    /** The registration slogan and the teacher referral belong to the ordinary edition. */
    public boolean isSloganEnabled() {
        return !isSchoolPackage();
    }

    public boolean isTeacherRecommendOpen() {
        return !isSchoolPackage();
    }

    /** School teachers create classes themselves in the school edition only. */
    public boolean canCreateClass() {
        return isSchoolEdition();
    }

    /** The class banner shows VIP adverts. */
    public boolean showClassBanner() {
        return isVipEnabled();
    }

    /** The guide-card gtype of the "me" page, the same string as the sub source. */
    public String getGuideCardType() {
        return getSubSource();
    }

    /** The signed-in user's VIP was given (7 or 21 days sent), not bought. False before the profile loads. */
    public boolean isGifted() {
        UserProfileDetail profile = SelfProfileManager.getInstance().getProfile();
        return profile != null && profile.getVipInfo() != null
                && (profile.getVipInfo().isSend7Days() || profile.getVipInfo().isSend21Days());
    }

    /**
     * 判断是否校园包
     */
    public boolean isSchoolPackage() {
        // The school edition is told apart only by the installed package name, so every switch in
        // this class follows the package and not the channel.
        return "com.alvevel.reading.school".equals(TalkApplication.getInstance().getPackageName());
    }
}
