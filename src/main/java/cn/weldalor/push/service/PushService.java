/*
 * Bound Android service that owns one PushMessageThread and exposes it to clients through an
 * IPushService binder. onCreate sets PushStorage.baseDir, builds the thread and registers the
 * heartbeat receiver, so binder calls and alarm broadcasts rely on it having run first. Each
 * heartbeat broadcast triggers checkHeartbeat(false); onDestroy unregisters the receiver, cancels
 * the thread's heartbeat alarm and shuts the thread down.
 */
package cn.weldalor.push.service;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import cn.weldalor.push.aidl.IPushService;

/**
 * 推送服务：持有长连接线程 PushMessageThread，并接收心跳闹钟
 */
public class PushService extends Service {
    /**
     * 心跳闹钟的广播（PushMessageThread 以此设置重复闹钟）
     */
    static final String HEARTBEAT_ACTION = "cn.xc_common.push.heartbeat";

    private PushMessageThread messageThread;

    private final BroadcastReceiver heartbeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            messageThread.checkHeartbeat(false);
        }
    };

    private final IPushService.Stub binder = new IPushService.Stub() {
        @Override
        public void start() {
            PushLog.info("PushService start");
            // A Thread can be started only once, so repeated start calls skip start() and only
            // request a reconnect.
            if (messageThread.getState() == Thread.State.NEW) {
                messageThread.start();
            }
            messageThread.requestReconnect();
        }

        @Override
        public boolean isRunning() {
            return messageThread.isActive();
        }

        @Override
        public void notifyAlreadyRunning() {
            // 已在运行：立即发一次心跳，确认连接仍然可用
            messageThread.checkHeartbeat(true);
        }

        @Override
        public void startForeground(int id, Notification notification) {
            PushService.this.startForeground(id, notification);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The trailing "/" lets file names be appended directly.
        PushStorage.baseDir = getFilesDir().getAbsolutePath() + "/";
        messageThread = new PushMessageThread(this);
        registerReceiver(heartbeatReceiver, new IntentFilter(HEARTBEAT_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        PushLog.info("PushService destroy");
        unregisterReceiver(heartbeatReceiver);
        messageThread.alarmManager.cancel(messageThread.heartbeatIntent);
        messageThread.shutdown();
        super.onDestroy();
    }
}
