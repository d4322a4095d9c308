package com.alvevel.reading.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import cn.cydevex.net.HttpTask;
import cn.weldalor.push.client.PushClient;
import cn.weldalor.push.service.PushService;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.TestLifecycleApplication;
import org.robolectric.android.controller.ServiceController;

import stubserver.Server;

/**
 * The app's own Application as the tests run it (robolectric.properties names it), with the
 * host's part that a device would play: the backend and push stand-in (stubs/server) runs on
 * 127.0.0.1 and the app's environment switch points at it, and binding PushService gives its
 * binder.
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
        try {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putInt("key_current_env", 3)
                    .putString("key_local_server", "http://127.0.0.1:" + server().port())
                    .commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        pushService = Robolectric.buildService(PushService.class).create();
        shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, PushService.class),
                pushService.get().onBind(new Intent()));
        super.onCreate();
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
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
