/*
 * Parses incoming push messages and drops any whose mid differs from the current account's uid.
 * For the rest it may show a system notification or pass the message to a fallback listener. When
 * a data object is present, it then forwards that object to every registered listener. Listeners
 * live in a WeakHashMap keyed by an owner object, so an entry disappears once its owner is
 * collected. Unregistering during dispatch is deferred through pendingRemovals and the dispatching
 * flag. configure must run first to supply the activity, icon and title used for notifications.
 */
package cn.weldalor.push.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.cydevex.module.account.AccountManager;
import cn.cydevex.util.Logger;
import cn.weldalor.net.NotificationHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息推送处理
 *
 */
public class PushMessageHandler {
    /**
     * 消息监听器接口
     */
    public interface MessageListener {
        /**
         * 消息回调
         *
         * @param type    消息type
         * @param extData 扩展消息数据
         */
        void onMessage(int type, JSONObject extData);
    }

    /**
     * Receives messages whose aps carries an alert body but which have no route.
     */
    public interface MessageFallbackListener {
        /**
         * 消息退路
         *
         * @param type 消息type
         * @param aps  APNS数据
         * @param data 扩展信息数据
         */
        void onFallback(int type, JSONObject aps, JSONObject data);
    }

    /**
     * 消息监听列表
     */
    private static Map<Object, MessageListener> listeners = new WeakHashMap<>();
    /**
     * 待移除的监听
     */
    private static ArrayList<Object> pendingRemovals = new ArrayList<>();
    /**
     * 是否正在分发消息
     */
    private static boolean dispatching;

    /**
     * 推送消息的Activity
     */
    private static Class targetActivity;
    /**
     * 图标资源
     */
    private static int smallIcon;
    /**
     * 应用程序名称
     */
    private static String appName;
    /**
     * 消息退路监听
     */
    private static MessageFallbackListener fallbackListener;

    /**
     * 设置推送目标、图标、app name
     *
     * @param targetActivity Class
     * @param smallIcon      int
     * @param appName        String
     */
    public static void configure(Class targetActivity, int smallIcon, String appName) {
        PushMessageHandler.targetActivity = targetActivity;
        PushMessageHandler.smallIcon = smallIcon;
        PushMessageHandler.appName = appName;
    }

    /**
     * 分发消息
     *
     * @param context Context
     * @param msgData 消息数据
     */
    public static void dispatch(Context context, String msgData) {
        Logger.info("msgData: " + msgData);
        try {
            JSONObject msgJson = new JSONObject(msgData);
            long mid = msgJson.optLong("mid");
            // A missing mid reads as 0, so such a message passes only when the current uid is 0.
            if (mid != AccountManager.getCurrent().getUid()) {
                Logger.warn("不是我的消息，mid: " + mid + ", my mid: " + AccountManager.getCurrent().getUid());
                return;
            }

            int type = msgJson.optInt("type");
            String source = msgJson.optString("source");
            long pid = msgJson.optLong("pid");
            JSONObject data = msgJson.optJSONObject("data");
            // The notification or fallback step runs before listeners, and listeners are called
            // only when data is present; one message can trigger both.
            handlePush(context, type,
                    msgJson.optJSONObject("aps"),
                    data,
                    msgJson.optString("route"),
                    source,
                    pid);
            if (data != null) {
                notifyListeners(type, data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * handler push
     *
     * @param context    Context
     * @param type       type
     * @param aps        aps
     * @param data       data
     * @param route      route
     * @param source     source
     * @param pid        pid
     */
    private static void handlePush(Context context, int type, JSONObject aps, JSONObject data, String route, String source, Long pid) {
        // Types 2000 through 2999 never produce a notification or fallback, but dispatch still
        // passes them to listeners.
        if (type >= 2000 && type < 3000) {
            return;
        }

        PushPayload pushPayload = new PushPayload(aps);
        // Without an alert body neither the notification nor the fallback runs.
        if (TextUtils.isEmpty(pushPayload.alertBody)) {
            return;
        }

        if (!TextUtils.isEmpty(route)) {
            Intent intent = new Intent(context, targetActivity);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Bundle bundle = new Bundle();
            bundle.putString("route", route);
            bundle.putString("report_source", source);
            // pid is never null here, since optLong yields 0 for a missing value.
            bundle.putLong("report_pid", pid);

            intent.putExtras(bundle);

            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent whose extras are replaced by the latest, so an older notification
            // opens the newest route.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (pendingIntent != null) {
                // The message type serves as notification id, so a new message of the same type
                // replaces the one shown; sound follows whether aps has a sound value.
                NotificationHelper.showNotification(context, smallIcon, appName, type, pushPayload.alertBody, pendingIntent, null, null, pushPayload.hasSound());
            }
        } else {
            if (null != fallbackListener) {
                fallbackListener.onFallback(type, aps, data);
            }
        }
    }

    /**
     * 注册消息监听
     *
     * @param who      key in hashmap
     * @param listener value in hashmap
     */
    public static void register(Object who, MessageListener listener) {
        // Registering again with the same key keeps the first listener.
        if (!listeners.containsKey(who)) {
            listeners.put(who, listener);
        }
    }

    /**
     * 取消消息监听
     *
     * @param who in   hashmap
     */
    public static void unregister(Object who) {
        // The removal is queued and then attempted; during dispatch it waits until notifyListeners
        // finishes.
        pendingRemovals.add(who);
        removeStaleListeners();
    }

    private static void removeStaleListeners() {
        if (!dispatching) {
            for (Object who : pendingRemovals) {
                if (listeners.containsKey(who)) {
                    listeners.remove(who);
                }
            }
            pendingRemovals.clear();
        }
    }

    /**
     * 监听消息
     *
     * @param type Type
     * @param data Data
     */
    private static void notifyListeners(int type, JSONObject data) {
        dispatching = true;
        // Listeners are iterated from a copy, so register or unregister calls made inside
        // onMessage do not change the loop.
        Collection<MessageListener> coll = new ArrayList<>(listeners.values());
        for (MessageListener listener : coll) {
            if (listener != null) {
                listener.onMessage(type, data);
            }
        }
        dispatching = false;
        removeStaleListeners();
    }
}
