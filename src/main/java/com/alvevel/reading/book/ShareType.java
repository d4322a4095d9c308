/*
 * Gives share targets fixed integer codes and converts ShareConfig.SharePlatform values into them.
 * toPlatformCode maps its five cases to codes 1 to 5 and any other platform to 0, so it never
 * yields 6. A null platform throws from the switch.
 */
package com.alvevel.reading.book;

import cn.obvalia.talk.ui.utils.ShareConfig;

public enum ShareType {
    kUndefined(0),
    kWeiXinCircle(1),
    kWeiXin(2),
    kSina(3),
    kQzone(4),
    kQQ(5),
    kPalfish(6);

    private final int code;

    ShareType(int code) {
        this.code = code;
    }

    public static int toPlatformCode(ShareConfig.SharePlatform platform) {
        switch (platform) {
            case kWeiXinCircle:
                return kWeiXinCircle.code;
            case kWeiXin:
                return kWeiXin.code;
            case kSina:
                return kSina.code;
            case kQzone:
                return kQzone.code;
            case kQQ:
                return kQQ.code;
        }
        return kUndefined.code;
    }
}
