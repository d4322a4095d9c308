package com.alvevel.reading.channel;

import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;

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

    /**
     * 判断是否校园包
     */
    public boolean isSchoolPackage() {
        // The school edition is told apart only by the installed package name, so every switch in
        // this class follows the package and not the channel.
        return "com.alvevel.reading.school".equals(TalkApplication.getInstance().getPackageName());
    }
}
