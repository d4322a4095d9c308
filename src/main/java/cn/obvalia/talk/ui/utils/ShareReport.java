/*
 * Reports share-related analytics events. Every method funnels into reportEvent, adding a fixed
 * description for each platform or in-app step, except reportEventWithValue, which calls
 * MobclickAgent directly. A single static map holds the extras for all calls and is cleared before
 * each use, so it only holds what the latest call put in.
 */
package cn.obvalia.talk.ui.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.stat.page.EventForwarder;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Sends share events to MobclickAgent; when a description is given, it is also logged and forwarded to
 * EventForwarder.
 */
public class ShareReport {
    /**
     * Shared by every call; each user clears it first, so no tag carries over between events.
     */
    private static final HashMap<String, String> extras = new HashMap<>();

    public static void reportEvent(Context context, String eventID, String descrption) {
        // A null context returns without sending anything.
        if (context == null) {
            return;
        }
        // Without a description the event goes only to MobclickAgent, with no extras, log or forwarding.
        if (TextUtils.isEmpty(descrption)) {
            MobclickAgent.onEvent(context.getApplicationContext(),
                    eventID);
        } else {
            Log.i("um_report", descrption);
            // Cleared so that "tag" is the only extra sent with this event.
            extras.clear();
            extras.put("tag", descrption);
            MobclickAgent.onEvent(context.getApplicationContext(),
                    eventID, extras);
            EventForwarder.reportEvent(eventID, descrption);
        }
    }

    /**
     * Sends the numeric value with an empty extras map; nothing is logged or forwarded.
     */
    public static void reportEventWithValue(Context context, String eventID, int value) {
        extras.clear();
        MobclickAgent.onEventValue(context.getApplicationContext(), eventID, extras, value);
    }

    public static void reportShareSuccess(ShareConfig.SharePlatform sharePlatform, String eventID) {
        // Only kWeiXin, kWeiXinCircle, kQQ and kSina are reported; any other platform, such as
        // kQzone, or null sends nothing.
        if (ShareConfig.SharePlatform.kWeiXin.equals(sharePlatform)) {
            reportEvent(TalkApplication.getInstance(), eventID, "微信分享成功");
        } else if (ShareConfig.SharePlatform.kWeiXinCircle.equals(sharePlatform)) {
            reportEvent(TalkApplication.getInstance(), eventID, "朋友圈分享成功");
        } else if (ShareConfig.SharePlatform.kQQ.equals(sharePlatform)) {
            reportEvent(TalkApplication.getInstance(), eventID, "qq分享成功");
        } else if (ShareConfig.SharePlatform.kSina.equals(sharePlatform)) {
            reportEvent(TalkApplication.getInstance(), eventID, "微博分享成功");
        }
    }

    public static void reportShareClick(ShareConfig.SharePlatform sharePlatform, String eventID) {
        // Same platform mapping as reportShareSuccess, but with click descriptions.
        if (ShareConfig.SharePlatform.kWeiXin.equals(sharePlatform)) {
            reportEvent(TalkApplication.getInstance(), eventID, "点击微信分享");
        } else if (ShareConfig.SharePlatform.kWeiXinCircle.equals(sharePlatform)) {
            reportEvent(TalkApplication.getInstance(), eventID, "点击朋友圈分享");
        } else if (ShareConfig.SharePlatform.kQQ.equals(sharePlatform)) {
            reportEvent(TalkApplication.getInstance(), eventID, "点击qq分享");
        } else if (ShareConfig.SharePlatform.kSina.equals(sharePlatform)) {
            reportEvent(TalkApplication.getInstance(), eventID, "点击微博分享");
        }
    }

    /**
     * Takes no platform and always reports with one fixed description.
     */
    public static void reportPalFishShareClick(String eventID) {
        reportEvent(TalkApplication.getInstance(), eventID, "点击云朵分享");
    }

    public static void reportPalFishShareSuccess(String eventID) {
        reportEvent(TalkApplication.getInstance(), eventID, "云朵分享成功");
    }
}
