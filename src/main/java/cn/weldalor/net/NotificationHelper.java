package cn.weldalor.net;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import cn.cydevex.AppPreferences;
import cn.cydevex.util.AppInfo;

/**
 * 通知栏帮助工具类
 *
 */
public class NotificationHelper {
    /**
     * 在状态栏上显示通知
     *
     * @param id        通知Id
     * @param context   上下文
     * @param icon      显示在通知栏上的小图标
     * @param name      通知标题
     * @param content   通知内容
     * @param intent    点击后发送的intent
     * @param szSecondName    非空时代替name作为标题
     * @param szSecondContent 非空时作为ticker文字
     * @param ringNotice      是否响铃
     */
    public static void showNotification(Context context, int icon, String name, int id, String content, PendingIntent intent,
                                        String szSecondName, String szSecondContent, boolean ringNotice) {
        showNotification(context, icon, name, id, content, intent, szSecondName, szSecondContent, ringNotice, false);
    }

    /**
     * 在状态栏上显示通知
     *
     * @param id        通知Id
     * @param context   上下文
     * @param icon      显示在通知栏上的小图标
     * @param name      通知标题
     * @param content   通知内容
     * @param intent    点击后发送的intent
     * @param szSecondName    非空时代替name作为标题
     * @param szSecondContent 非空时作为ticker文字
     * @param ringNotice      是否响铃
     * @param forceNotify 是否强提醒(包含震动等)
     */
    public static void showNotification(Context context, int icon, String name, int id, String content, PendingIntent intent,
                                        String szSecondName, String szSecondContent, boolean ringNotice, boolean forceNotify) {

        String nname = null, ncontent = null;
        // Every notification cancels itself when tapped and asks for lights. The flags are
        // assigned near the end, replacing any flags the builder set.
        int flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        // A null or empty second name falls back to name.
        if(!TextUtils.isEmpty(szSecondName))
            nname = szSecondName;
        else
            nname = name;

        if(TextUtils.isEmpty(szSecondContent))
            ncontent = content;
        else
            ncontent = szSecondContent;

        // The content text is always content; ncontent only feeds the ticker.
        Notification notification = new Notification.Builder(context)
            .setContentTitle(nname)
            .setContentText(content)
            .setContentIntent(intent)
            .setSmallIcon(icon)
            .setTicker(ncontent)
            .setWhen(System.currentTimeMillis())
            .getNotification();
        // In quiet mode, unless forced, all defaults are cleared. No sound or vibration is then
        // requested, whatever ringNotice or the vibrate setting say.
        if(!forceNotify && AppInfo.isQuietMode()) {
            notification.defaults = 0;
        }
        else {
            SharedPreferences pref = new AppPreferences(context).getPreferences();
            // Vibration follows the "vibrate_settings" preference and is on when it has never been
            // set.
            if(pref.getBoolean("vibrate_settings", true))
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            else
                notification.defaults &= ~Notification.DEFAULT_VIBRATE;

            // Sound is only ever added here, never cleared.
            if(ringNotice)
                notification.defaults |= Notification.DEFAULT_SOUND;
        }
        notification.flags = flags;
        // The LED blinks green, 500 ms on and 1000 ms off.
        notification.ledARGB = Color.GREEN;
        notification.ledOnMS = 500;
        notification.ledOffMS = 1000;
        NotificationManager nm = (NotificationManager) context.getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Posting with an id that is already shown replaces that notification instead of adding a
        // second one.
        nm.notify(id, notification);
    }

    /**
     * 取消通知
     * @param context 上下文
     * @param id 通知Id
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }
}
