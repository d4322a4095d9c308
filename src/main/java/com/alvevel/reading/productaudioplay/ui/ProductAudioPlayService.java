/*
 * Started service that keeps the playback notification and its buttons working for the shared
 * PlaylistPlayer. onCreate shows NotificationController's notification in the foreground when one
 * exists and registers a receiver for button and cancel broadcasts; onDestroy stops playback,
 * cancels the notification and unregisters that receiver. It cannot be bound.
 */
package com.alvevel.reading.productaudioplay.ui;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.alvevel.reading.productaudioplay.model.NotificationController;
import com.alvevel.reading.productaudioplay.model.PlaylistPlayer;

/**
 * 播放通知栏服务
 */

public class ProductAudioPlayService extends Service {

    private PlaylistPlayer player;

    public static void start(Context context) {
        Intent intent = new Intent(context, ProductAudioPlayService.class);
        // Starting an already running service does not run onCreate again, so the receiver is
        // registered once.
        context.startService(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.player = PlaylistPlayer.getInstance();
        Notification notification = NotificationController.getInstance().getNotification();
        if (notification != null) {
            // 以前台服务显示通知栏
            startForeground(100, notification);
        }

        registerNotificationReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        player.stop();
        NotificationController.getInstance().cancelNotification();
        unregisterReceiver(receiver);
    }

    // 处理通知栏按钮和取消通知的广播
    private class NotificationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_button".equals(action)) {
                // notification button
                int buttonId = intent.getIntExtra("intent_button_id_tag", 0);
                // Ids 0 to 3 mean previous, play/pause, next and stop; other ids are ignored, and
                // a missing extra reads as 0, meaning previous.
                switch (buttonId) {
                    case 0:
                        player.playPrevious(true);
                        break;
                    case 1:
                        player.togglePlay();
                        break;
                    case 2:
                        player.playNext(true);
                        break;
                    case 3: {
                        // 停止播放并取消通知
                        player.stop();
                        NotificationController.getInstance().cancelNotification();
                        break;
                    }
                    default:
                        break;
                }
            } else if ("action_cancel_notify".equals(action)) {
                // stopSelf leads to onDestroy, which stops the player, cancels the notification
                // and unregisters the receiver.
                stopSelf();
            }
        }
    }

    private NotificationReceiver receiver;

    // 注册通知栏广播接收器
    private void registerNotificationReceiver() {
        // Set here in onCreate and unregistered in onDestroy.
        receiver = new NotificationReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_cancel_notify");
        filter.addAction("action_button");

        registerReceiver(receiver, filter);
    }
}
