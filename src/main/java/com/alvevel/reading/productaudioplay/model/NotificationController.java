/*
 * Shows the ongoing media notification for the playlist player and redraws it whenever the current
 * track changes. A single lazily created instance registers on the EventBus, and onEventMainThread
 * reacts to kChangeCurrentPlay only while showing is true: it rebuilds the notification and starts
 * the play service. Each rebuild takes a cover bitmap, either decoded from the image loader's
 * cache file or loaded asynchronously, and builds a small and a big RemoteViews layout whose
 * buttons fire broadcasts tagged with a button id. setVisible(true) must come before any
 * notification appears, and cancelNotification clears the flag and removes notification 100.
 */
package com.alvevel.reading.productaudioplay.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.cydevex.EnumValue;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.util.BitmapUtils;
import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;

import com.alvevel.reading.R;
import com.alvevel.reading.app.MainActivity;
import com.alvevel.reading.productaudioplay.ui.ProductAudioPlayService;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * Notification显示和控制
 */

public class NotificationController {
    /**
     * Single shared instance, created under the class lock by getInstance.
     */
    private static NotificationController sInstance;
    /**
     * Gate for showNotification and the event handler. Set by setVisible and cleared by
     * cancelNotification, so a cover load that finishes after a cancel posts nothing.
     */
    private boolean showing = false;
    /**
     * Last built notification, returned by getNotification; null until showNotification has run
     * once.
     */
    private Notification notification;
    /**
     * Both layouts are rebuilt from scratch on every update, so no cover or button state from an
     * earlier track carries over.
     */
    private RemoteViews smallView, bigView;

    private final PlaylistPlayer playManager;
    private final NotificationManager notificationManager;

    /**
     * Registers with the default EventBus so onEventMainThread receives play events; this class
     * never unregisters.
     */
    private NotificationController() {
        notificationManager = (NotificationManager)
                TalkApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        EventBus.getDefault().register(this);
        playManager = PlaylistPlayer.getInstance();
    }

    public static NotificationController getInstance() {
        // Double-checked locking: the outer test skips the lock once the instance exists, and the
        // inner test keeps two threads that both saw null from building two instances.
        if (null == sInstance) {
            synchronized (NotificationController.class) {
                if (null == sInstance) {
                    sInstance = new NotificationController();
                }
            }
        }

        return sInstance;
    }

    /**
     * Prefers the cover already on disk in the image loader's cache. If no path is cached, the
     * file is gone, or decoding throws, it falls back to loadCover, which calls showNotification
     * later from the loader's callback.
     */
    private void updateNotification() {
        PlayItem currentPlayItem =  playManager.getCurrentItem();
        final String coverUrl = currentPlayItem.getTinyCover();
        final String coverPath = AppComponents.getImageLoader().getCachedPath(coverUrl);
        if (!TextUtils.isEmpty(coverPath) && new File(coverPath).exists()) {
            try {
                // A file that cannot be decoded yields a null bitmap, and the view builders then
                // show the app logo instead.
                Bitmap bitmap = BitmapFactory.decodeFile(coverPath);
                showNotification(bitmap);
            } catch (Exception e) {
                loadCover(coverUrl);
            }
        } else {
            loadCover(coverUrl);
        }
    }

    /**
     * Builds both layouts from the given cover, which may be null, and posts them under the fixed
     * id 100; cancelNotification removes that same id.
     */
    private void showNotification(Bitmap cover) {
        if (!showing) {
            return;
        }

        TalkApplication app = TalkApplication.getInstance();
        Notification.Builder builder = new Notification.Builder(app);
        buildSmallView(app, cover);
        buildBigView(app, cover);
        // The builder only supplies a bare notification; content views, flags and icon are all
        // assigned to its fields below.
        notification = builder.getNotification();
        notification.contentView = smallView;
        // bigContentView exists only from Jelly Bean on, so older devices get just the small
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.bigContentView = bigView;
        }
        // The plain assignment drops any builder flags; the result is ongoing, cannot be cleared
        // by the user, and is marked as a foreground-service notification.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        notification.icon = R.drawable.img_app_logo;

        notificationManager.notify(100, notification);
    }

    /**
     * The callback shows the notification even when loading failed, in which case the bitmap may
     * be null and the logo is used.
     */
    private void loadCover(final String coverUrl) {
        AppComponents.getImageLoader().loadBitmapAsync(coverUrl, new ImageLoader.LoadCompleteListener() {
            @Override
            public void onLoadComplete(boolean success, Bitmap bitmap, String uri) {
                showNotification(bitmap);
            }
        });
    }

    /**
     * Collapsed layout: cover, app name joined to the track title, album title, and play, next and
     * close buttons, but no previous button.
     */
    private void buildSmallView(Context context, Bitmap cover) {
        smallView = new RemoteViews(context.getPackageName(),
                R.layout.notification_product_audio_play_small);

        // Corners are rounded by 4 dp; if rounding throws, the cover view keeps its layout default
        // rather than the logo.
        if (cover != null) {
            try {
                smallView.setImageViewBitmap(R.id.ivCover, BitmapUtils.roundCorner(cover,
                        DisplayUtil.dpToPx(4.0F, context)));
            }catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            smallView.setImageViewResource(R.id.ivCover, R.drawable.img_app_logo);
        }

        String productName = context.getString(R.string.app_name) + "-" + playManager.getCurrentItem().getTitle();
        smallView.setTextViewText(R.id.tvProductName, productName);
        smallView.setTextViewText(R.id.tvAlbumTitle, playManager.getAlbumTitle());
        // Shows the pause icon while the player is started (preparing or playing) and the play
        // icon otherwise.
        if (PlaylistPlayer.getInstance().isStarted()) {
            smallView.setImageViewResource(R.id.ivPlay, R.drawable.icon_pause_grey);
        } else {
            smallView.setImageViewResource(R.id.ivPlay, R.drawable.icon_play_grey);
        }

        // Every button fires the same action_button broadcast and differs only in the
        // intent_button_id_tag extra. Each has its own request code, because PendingIntents with
        // equal intents and request codes are shared, and FLAG_UPDATE_CURRENT would let one tag
        // overwrite another. Play is tag 1 with code 2, next is 2 with 3, and close is 3 with 4,
        // the same pairs as in the big layout.
        Intent intentButton = new Intent("action_button");
        intentButton.putExtra("intent_button_id_tag", 1);
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent notifyIntent = PendingIntent.getBroadcast(context, 2, intentButton, flags);
        smallView.setOnClickPendingIntent(R.id.ivPlay, notifyIntent);

        intentButton = new Intent("action_button");
        intentButton.putExtra("intent_button_id_tag", 2);
        notifyIntent = PendingIntent.getBroadcast(context, 3, intentButton, flags);
        smallView.setOnClickPendingIntent(R.id.ivNext, notifyIntent);

        intentButton = new Intent("action_button");
        intentButton.putExtra("intent_button_id_tag", 3);
        notifyIntent = PendingIntent.getBroadcast(context, 4, intentButton, flags);
        smallView.setOnClickPendingIntent(R.id.ivClose, notifyIntent);

        // A tap anywhere else opens MainActivity with CLEAR_TOP, closing any activities above an
        // existing instance. Request code 5 keeps this intent apart from the button broadcasts.
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MainActivity.TabNavigator.getExtraKey(), "");
        notifyIntent = PendingIntent.getActivity(context, 5, intent, flags);
        smallView.setOnClickPendingIntent(R.id.rootView, notifyIntent);
    }


    /**
     * Expanded layout with the same content as the small one plus a previous button, and the cover
     * rounded by 10 dp instead of 4.
     */
    private void buildBigView(Context context, Bitmap cover) {
        bigView = new RemoteViews(context.getPackageName(), R.layout.notification_product_audio_play_big);

        if (cover != null) {
            try {
                bigView.setImageViewBitmap(R.id.ivCover, BitmapUtils.roundCorner(cover,
                        DisplayUtil.dpToPx(10.0F, context)));
            }catch (Exception e) {
                e.printStackTrace();
            }
            bigView.setImageViewBitmap(R.id.ivCover, BitmapUtils.roundCorner(cover,
                    DisplayUtil.dpToPx(10.0F, context)));
        } else {
            bigView.setImageViewResource(R.id.ivCover, R.drawable.img_app_logo);
        }

        String productName = context.getString(R.string.app_name) + "-" + playManager.getCurrentItem().getTitle();
        bigView.setTextViewText(R.id.tvProductName, productName);
        bigView.setTextViewText(R.id.tvAlbumTitle, playManager.getAlbumTitle());
        if(PlaylistPlayer.getInstance().isStarted()){
            bigView.setImageViewResource(R.id.ivPlay, R.drawable.icon_pause_grey);
        }else{
            bigView.setImageViewResource(R.id.ivPlay, R.drawable.icon_play_grey);
        }

        Intent intentButton = new Intent("action_button");
        // Previous uses tag 0 and request code 1, the only pair not used by the small layout.
        intentButton.putExtra("intent_button_id_tag", 0);
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent notifyIntent = PendingIntent.getBroadcast(context, 1, intentButton, flags);
        bigView.setOnClickPendingIntent(R.id.ivPre, notifyIntent);

        intentButton = new Intent("action_button");
        intentButton.putExtra("intent_button_id_tag", 1);
        notifyIntent = PendingIntent.getBroadcast(context, 2, intentButton, flags);
        bigView.setOnClickPendingIntent(R.id.ivPlay, notifyIntent);

        intentButton = new Intent("action_button");
        intentButton.putExtra("intent_button_id_tag", 2);
        notifyIntent = PendingIntent.getBroadcast(context, 3, intentButton, flags);
        bigView.setOnClickPendingIntent(R.id.ivNext, notifyIntent);


        intentButton = new Intent("action_button");
        intentButton.putExtra("intent_button_id_tag", 3);
        notifyIntent = PendingIntent.getBroadcast(context, 4, intentButton, flags);
        bigView.setOnClickPendingIntent(R.id.ivClose, notifyIntent);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MainActivity.TabNavigator.getExtraKey(), "");
        notifyIntent = PendingIntent.getActivity(context, 5, intent, flags);
        bigView.setOnClickPendingIntent(R.id.rootView, notifyIntent);
    }

    /**
     * Broadcasts action_cancel_notify, clears showing and removes notification 100, so later track
     * changes do not bring it back until setVisible(true).
     */
    public void cancelNotification() {
        Intent intent = new Intent("action_cancel_notify");
        TalkApplication.getInstance().sendBroadcast(intent);
        showing = false;
        try {
            notificationManager.cancel(100);
        } catch (NullPointerException e) {

        }
    }

    /**
     * Only sets the flag. The notification itself is drawn on the next kChangeCurrentPlay event,
     * which PlaylistPlayer posts right after setting this to true while playback is started.
     */
    public void setVisible(boolean value) {
        showing = value;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * EventBus calls this on the main thread for every posted EnumValue; other types, such as the
     * collect events, are ignored. ProductAudioPlayService.start follows each redraw made while
     * showing.
     */
    public void onEventMainThread(EnumValue value) {
        if (value.getType() == PlaylistPlayer.PlayEvent.kChangeCurrentPlay) {
            if (showing) {
                updateNotification();
                ProductAudioPlayService.start(TalkApplication.getInstance());
            }
        }
    }
}
