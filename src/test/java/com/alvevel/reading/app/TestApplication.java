package com.alvevel.reading.app;

import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.ui.widget.voice.VoicePlayer;
import cn.weldalor.push.client.PushClient;
import cn.weldalor.push.service.PushService;

import com.alvevel.reading.productaudioplay.model.NotificationController;
import com.alvevel.reading.productaudioplay.model.PlaylistPlayer;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.AudioLength;
import stubserver.Server;

/**
 * The app's own Application as the tests run it (robolectric.properties names it), with the
 * host's part that a device would play: the backend and push stand-in (stubs/server) runs on
 * 127.0.0.1 and the app's environment switch points at it, binding PushService gives its
 * binder, the media player finds in each audio source the length its file has, and animations
 * are off.
 */
public class TestApplication extends Application implements TestLifecycleApplication {

    private static Server server;
    private ServiceController<PushService> pushService;

    /** The stand-in the app talks to, started once for the test run. */
    public static synchronized Server server() throws Exception {
        if (server == null) {
            server = new Server(0, 0, new File("stubs/server/data"));
            server.start();
        }
        return server;
    }

    @Override
    public void onCreate() {
        // Animations are off (the device's animator duration scale 0, a developer option).
        // Robolectric moves its clock a frame on each time an animation asks for a frame, so one
        // that keeps going (a song's cover turning, started again at each change of the player's
        // state) kept the main looper from ever going idle while its clock raced ahead: the album
        // played over and over, each song drawing its cover for the notification anew.
        ValueAnimator.setDurationScale(0f);
        try {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt("key_current_env", 3)
                    .putString("key_local_server", "http://127.0.0.1:" + server().port())
                    .commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(TestApplication::mediaInfo);
        pushService = Robolectric.buildService(PushService.class).create();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, PushService.class),
                pushService.get().onBind(new Intent()));
        super.onCreate();
    }

    /**
     * What a device's media player finds in a source: an audio file the stand-in serves, or a
     * local one (a recording, a cached copy), plays for the length its container gives. One it
     * cannot read or does not know has no media info, so setDataSource fails, as on a device.
     */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String uri = String.valueOf(field.get(source));
            byte[] bytes;
            if (uri.startsWith("http:")) {
                try (InputStream in = new URL(uri).openStream()) {
                    bytes = in.readAllBytes();
                }
            } else {
                bytes = Files.readAllBytes((uri.startsWith("file:") ? new File(URI.create(uri)) : new File(uri)).toPath());
            }
            long millis = AudioLength.millis(bytes);
            return millis < 0 ? null : new ShadowMediaPlayer.MediaInfo((int) millis, 0);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * The push connection ends with the test, as it would with the app's process; the client's
     * binder, held in a static singleton that outlives the test, goes with it. Requests still
     * under way are answered first: an answer posted once the test's main looper is reset is
     * lost, and the singleton waiting for it (a guest registration, say) would wait in every
     * later test.
     */
    @Override
    public void afterTest(Method method) {
        try {
            Field running = HttpTask.class.getDeclaredField("runningTasks");
            running.setAccessible(true);
            List<?> tasks = (List<?>) running.get(null);
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
                synchronized (tasks) {
                    if (tasks.isEmpty()) {
                        break;
                    }
                }
            }
            pushService.destroy();
            Field binder = PushClient.class.getDeclaredField("pushService");
            binder.setAccessible(true);
            binder.set(PushClient.INSTANCE, null);
            // so does the voice player's playback: the next test's process has a player of its own,
            // and an album player playing through it, whose notification listens to it anew
            VoicePlayer.getInstance().stop();
            drop(VoicePlayer.class, "instance");
            drop(PlaylistPlayer.class, "sInstance");
            Object notifier = drop(NotificationController.class, "sInstance");
            if (notifier != null) {
                EventBus.getDefault().unregister(notifier);
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops the singleton a class keeps in a static field; returns it. */
    private static Object drop(Class<?> type, String field) throws ReflectiveOperationException {
        Field singleton = type.getDeclaredField(field);
        singleton.setAccessible(true);
        Object dropped = singleton.get(null);
        singleton.set(null, null);
        return dropped;
    }
}
