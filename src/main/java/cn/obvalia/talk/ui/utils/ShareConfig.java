package cn.obvalia.talk.ui.utils;

import android.content.Context;

import cn.obvalia.talk.app.TalkApplication;

import com.alvevel.reading.R;

/**
 * The share platforms and the app ids the WeChat and QQ SDK calls need. The ids are read
 * from the app's string settings (res/values/talk_ui_settings.xml).
 */
public class ShareConfig {

    /**
     * Platform values follow the share sheet's item ids (1 WeChat friend, 2 moments, 3 Weibo,
     * 4 Qzone, 5 QQ, 7 in-app); kAll (0) leaves the choice to the sheet.
     */
    public enum SharePlatform {
        kAll(0),
        kWeiXin(1),
        kWeiXinCircle(2),
        kSina(3),
        kQzone(4),
        kQQ(5),
        kPalfish(7);

        private final int value;

        SharePlatform(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * An unknown value gives kAll.
         */
        public static SharePlatform fromValue(int value) {
            for (SharePlatform platform : values()) {
                if (platform.value == value) {
                    return platform;
                }
            }
            return kAll;
        }
    }

    private ShareConfig() {
    }

    public static Context getAppContext() {
        return TalkApplication.getAppContext();
    }

    public static String getWeixinAppId() {
        return getAppContext().getString(R.string.share_weixin_app_id);
    }

    public static String getWeixinAppSecret() {
        return getAppContext().getString(R.string.share_weixin_app_secret);
    }

    public static String getQqAppId() {
        return getAppContext().getString(R.string.share_qq_app_id);
    }
}
