package cn.weldalor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import cn.weldalor.push.client.PushClient;
import cn.weldalor.push.service.PushService;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.push.PushGateway;

/** The push client against the stand-in gateway (stubs/server) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushClientTest {
    private PushGateway gateway;
    private HttpServer routeServer;
    private ServiceController<PushService> service;
    private final List<String> actions = new ArrayList<>();

    @Before
    public void start() throws Exception {
        gateway = new PushGateway(0);
        gateway.start();
        // the route lookup, as stubserver.Server serves it
        routeServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        routeServer.createContext("/push/route", exchange -> {
            byte[] body = gateway.routeJson().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        routeServer.start();

        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(PushService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PushService.class), service.get().onBind(new Intent()));
        String pkg = app.getPackageName();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{".push.client_id", ".push.heartbeat", ".push.broken"}) {
            filter.addAction(pkg + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction().substring(pkg.length() + ".push.".length()));
            }
        }, filter);
    }

    @After
    public void stop() {
        service.destroy();
        routeServer.stop(0);
        gateway.stop();
    }

    private void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out; broadcasts: " + actions, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private int count(String action) {
        int n = 0;
        for (String a : actions) {
            if (a.equals(action)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void connectsBeatsAndReconnectsAfterTheGatewayDropsTheSocket() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PushClient.init(app, "reading", "1.0", "Reading",
                "http://127.0.0.1:" + routeServer.getAddress().getPort() + "/push/route");
        await(() -> count("client_id") == 1);

        // the heartbeat alarm, every half the route's interval, fires once that much time has passed
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(15000, alarm.getIntervalMs());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        alarm.operation.send();
        await(() -> count("heartbeat") == 1);

        gateway.dropConnections();
        await(() -> count("client_id") == 2);
        assertEquals(1, count("broken"));
    }
}
