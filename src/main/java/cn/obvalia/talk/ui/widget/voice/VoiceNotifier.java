/*
 * Builds the mini-player notification from a RemoteViews layout and posts it under one fixed id,
 * so each play call replaces the previous one and hide removes it. The play/pause button's icon,
 * its broadcast and the ongoing flag all come from one playing flag, worked out from VoicePlayer's
 * current url and state.
 */
package cn.obvalia.talk.ui.widget.voice;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import cn.obvalia.talk.app.TalkApplication;

import com.alvevel.reading.R;

/**
 * The notification mini-player of a voice playing in VoicePlayer (a moment's audio): its title,
 * and play/pause and close buttons that send the broadcasts VoicePlayer's receiver handles
 * (actions cn.obvalia.talk.ui.widget.voice.play / pause / close, extra "voice_controller").
 */
public class VoiceNotifier {

    /**
     * The same id is used by both notify and cancel, so there is only ever one mini-player.
     */
    private static final int NOTIFICATION_ID = 101;
    private static final String CHANNEL_ID = "voice_player";
    private static final String ACTION_PREFIX = "cn.obvalia.talk.ui.widget.voice.";

    private static VoiceNotifier instance;

    private VoiceNotifier() {
    }

    public static VoiceNotifier getInstance() {
        if (instance == null) {
            instance = new VoiceNotifier();
        }
        return instance;
    }

    /**
     * Shows (or refreshes) the mini-player for url: a pause button while VoicePlayer plays or
     * prepares that url, a play button otherwise.
     */
    public void play(String title, String subtitle, String url) {
        Context context = TalkApplication.getInstance();
        VoicePlayer player = VoicePlayer.getInstance();
        // Preparing counts as playing. For example, if the url matches and the state is
        // kPreparing, the notification shows the pause icon, sends "pause" and cannot be swiped
        // away.
        boolean playing = url != null && url.equals(player.getCurrentUrl())
                && (player.getState() == PlayState.kPlaying || player.getState() == PlayState.kPreparing);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notify_voice_player);
        views.setImageViewResource(R.id.ivVoiceNotifyIcon, R.drawable.img_app_logo);
        views.setTextViewText(R.id.tvVoiceNotifyTitle, title);
        views.setTextViewText(R.id.tvVoiceNotifySubtitle, subtitle);
        views.setImageViewResource(R.id.ivVoiceNotifyPlay, playing ? R.drawable.icon_pause_grey : R.drawable.icon_play_grey);
        // Play and pause share request code 1 but use different actions, so they are separate
        // PendingIntents. Close uses code 2.
        views.setOnClickPendingIntent(R.id.ivVoiceNotifyPlay, controlIntent(context, playing ? "pause" : "play", 1));
        views.setOnClickPendingIntent(R.id.ivVoiceNotifyClose, controlIntent(context, "close", 2));

        Notification.Builder builder;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a manager nothing is posted, and the RemoteViews built above go unused.
        if (manager == null) {
            return;
        }
        // Channels exist from Android 8.0. Creating an existing channel again keeps the importance
        // the user has chosen, so calling this on every play is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.voice_notify_channel), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.img_app_logo)
                .setContent(views)
                .setOngoing(playing);
        manager.notify(NOTIFICATION_ID, builder.getNotification());
    }

    public void hide() {
        NotificationManager manager = (NotificationManager) TalkApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    private static PendingIntent controlIntent(Context context, String mode, int requestCode) {
        // For example, mode "pause" gives the action cn.obvalia.talk.ui.widget.voice.pause.
        // setPackage keeps the broadcast inside this app.
        Intent intent = new Intent(ACTION_PREFIX + mode);
        intent.setPackage(context.getPackageName());
        intent.putExtra("voice_controller", mode);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
