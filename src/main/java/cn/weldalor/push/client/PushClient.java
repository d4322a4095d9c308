/*
 * Connects the app to PushService by binding to it, with the enum's single constant acting as the
 * ServiceConnection. init must run before anything else. It stores app settings in static fields,
 * derives package-scoped broadcast action names and the permission, opens the "push" preferences,
 * and starts push when the stored status is on. start either reports a running service, restarts a
 * bound one, or binds for the first time. The connect callback then starts the service and
 * reapplies any foreground notification stored earlier by startForeground. nextTimestamp hands out
 * strictly increasing millisecond values.
 */
package cn.weldalor.push.client;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.RemoteException;

import cn.weldalor.push.aidl.IPushService;
import cn.weldalor.push.service.PushLog;
import cn.weldalor.push.service.PushService;

/**
 * 推送客户端
 *
 */
public enum PushClient implements ServiceConnection {
    /**
     * The single constant is passed to bindService and holds the bound service proxy.
     */
    INSTANCE;

    /**
     * 推送客户端的Application
     */
    public static Application application = null;
    /**
     * 应用唯一标识
     */
    public static String appId = null;
    /**
     * 当前应用的版本号
     */
    public static String appVersion = null;
    /**
     * 应用Key
     */
    public static String appKey = null;
    /**
     * 推送服务地址路径
     */
    public static String serverUrl = null;
    /**
     * 推送标识，由包名最后一段生成
     */
    public static String pushTag = null;
    public static boolean pushEnabled;

    /**
     * 推送类型常数 开始推送
     */
    private static String startAction = null;
    /**
     * 推送类型常数 停止推送
     */
    private static String stopAction = null;
    /**
     * 推送类型常数 推送ID
     */
    private static String clientIdAction = null;
    /**
     * 推送类型常数 断开推送
     */
    private static String brokenAction = null;
    /**
     * 推送类型常数 心跳
     */
    private static String heartbeatAction = null;
    /**
     * 推送类型常数 推送
     */
    private static String pushAction = null;
    /**
     * The signature permission that the push broadcasts are sent with and received under, so no
     * other app can send or receive them
     */
    private static String broadcastPermission = null;

    private PushClient() {
    }

    /**
     * 推送配置文件
     */
    private static SharedPreferences preferences = null;
    /**
     * 上次生成的时间戳
     */
    private static long lastTimestamp = 0;

    /**
     * 初始化推送服务
     *
     * @param app        创建推送服务的App
     * @param sAppId     应用唯一标识
     * @param sAppVer    当前应用的版本号
     * @param sAppKey    应用Key
     * @param sServerUrl 推送服务地址路径
     */
    public static void init(Application app, String sAppId, String sAppVer, String sAppKey, String sServerUrl) {
        application = app;
        appId = sAppId;
        appVersion = sAppVer;
        appKey = sAppKey;
        // A trailing slash is appended when missing so paths can be concatenated; a null
        // sServerUrl throws here.
        serverUrl = sServerUrl.endsWith("/") ? sServerUrl : sServerUrl + "/";

        String pkg = application.getPackageName();

        // The tag uses the last package segment, e.g. "cn.weldalor.app" gives "xc_push_app". A
        // name with no dot, or only a leading dot, is used whole.
        int pos = pkg.lastIndexOf('.');
        if (pos > 0) {
            pushTag = "xc_push_" + pkg.substring(pos + 1);
        } else {
            pushTag = "xc_push_" + pkg;
        }

        PushLog.info("appId: " + sAppId + ", appVer: " + sAppVer);

        //设置推送的类型，开始推送，关闭推送，推送ID，断开推送，心跳，推送事件
        startAction = pkg + ".push.start";
        stopAction = pkg + ".push.stop";
        clientIdAction = pkg + ".push.client_id";
        brokenAction = pkg + ".push.broken";
        heartbeatAction = pkg + ".push.heartbeat";
        pushAction = pkg + ".push.push";
        // Every action name and the permission share the package prefix, e.g. package p gives
        // p.push.start and p.push.permission, so apps with different packages use different
        // broadcasts.
        broadcastPermission = pkg + ".push.permission";

        // isPushEnabled reads preferences, so it is assigned before the check; the status key
        // defaults to true, so push starts when nothing was stored.
        preferences = application.getSharedPreferences("push", Context.MODE_PRIVATE);
        if (isPushEnabled()) {
            // The result is only logged; on first bind it is bindService's return value, not proof
            // that the service is connected.
            boolean ret = INSTANCE.start();
            PushLog.info("start ret: " + ret);
        }
    }

    /**
     * 获得开启推送的命令
     *
     * @return 推送类型常数 开始推送
     */
    public static String getStartAction() {
        return startAction;
    }

    /**
     * 获得关闭推送的命令
     *
     * @return 推送类型常数 停止推送
     */
    public static String getStopAction() {
        return stopAction;
    }

    /**
     * 获得推送ID的命令
     *
     * @return 推送类型常数 推送ID
     */
    public static String getClientIdAction() {
        return clientIdAction;
    }

    /**
     * 获得断开推送的命令
     *
     * @return 推送类型常数 断开推送
     */
    public static String getBrokenAction() {
        return brokenAction;
    }

    /**
     * 获得心跳的命令
     *
     * @return 推送类型常数 心跳
     */
    public static String getHeartbeatAction() {
        return heartbeatAction;
    }

    /**
     * 获得推送事件
     *
     * @return 推送类型常数 推送
     */
    public static String getPushAction() {
        return pushAction;
    }

    public static String getBroadcastPermission() {
        return broadcastPermission;
    }

    /**
     * 获取单调递增的时间戳
     */
    public static long nextTimestamp() {
        // Each call returns more than the previous one even if the clock stalls or goes back: with
        // last 1000 and clock 1000 it returns 1001; with last 500 and clock 1000 it returns 1000.
        lastTimestamp = Math.max(lastTimestamp + 1, System.currentTimeMillis());
        return lastTimestamp;
    }

    /**
     * Stored so that a notification set before the service connects can be applied in
     * onServiceConnected.
     */
    private static int notifyId = 0;
    private static Notification foregroundNotification = null;

    /**
     * 设置推送服务的前台通知
     *
     * @param id           通知栏ID
     * @param notification 通知栏对象(Notification)
     */
    public static void startForeground(int id, Notification notification) {
        // Id 0 or a null notification is ignored, which also makes the replay in
        // onServiceConnected do nothing until a real notification has been set.
        if (id == 0 || notification == null) return;

        PushLog.info("startForeground, notifyId: " + id);
        notifyId = id;
        foregroundNotification = notification;
        // Before the connection exists, only the stored values are kept, for use on connect.
        if (INSTANCE.pushService != null) {
            try {
                INSTANCE.pushService.startForeground(id, notification);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询是否开启推送
     *
     * @return 是否开启推送
     */
    public static boolean isPushEnabled() {
        return preferences.getBoolean("status", true);
    }

    /**
     * Null until onServiceConnected; start and isBound branch on it.
     */
    IPushService pushService = null;

    /**
     * 打开推送客户端
     *
     * @return true：成功打开推送客户端 false：打开推送客户端失败
     */
    public boolean start() {
        PushLog.info("try start");
        // Already running: the service is told so and false is returned. Bound but not running:
        // the service is restarted. Never connected: status is saved as true and the result of
        // bindService is returned.
        if (isBound()) {
            PushLog.info("push has started");
            try {
                pushService.notifyAlreadyRunning();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return false;
        } else if (pushService != null) {
            try {
                pushService.start();
            } catch (RemoteException e) {
                return false;
            }
            return true;
        } else {
            // commit writes synchronously, so the enabled status is stored before the bind begins.
            preferences.edit().putBoolean("status", true).commit();
            return application.bindService(new Intent(application, PushService.class), this, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 查询是否开启推送服务
     *
     * @return true：已开启推送服务 false：未开启推送服务
     */
    public boolean isBound() {
        if (pushService == null) {
            return false;
        }

        try {
            // A remote failure counts as not running.
            return pushService.isRunning();
        } catch (RemoteException e) {
            return false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is wrapped in a proxy, the service is started at once, and any stored
        // foreground notification is reapplied.
        pushService = IPushService.Stub.asInterface(service);
        PushLog.info("push service connected");
        try {
            pushService.start();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        startForeground(notifyId, foregroundNotification);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        PushLog.info("push service disconnected");
        // Rebinding depends on isBound, which still queries the old proxy; if that call throws a
        // RemoteException it returns false and no rebind happens.
        if (this.isBound() && application != null) {
            application.bindService(new Intent(application, PushService.class), this, Context.BIND_AUTO_CREATE);
        }
    }
}
