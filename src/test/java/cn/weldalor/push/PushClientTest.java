/*
 * Checks the push client end to end under Robolectric. A receiver registered before each test
 * records the suffix of every client_id, heartbeat and broken broadcast the app sends, and the
 * test waits on counts of those suffixes while it runs the main looper. It waits for the first
 * client id from start-up and fires the heartbeat alarm by hand after moving the clock. Then it
 * has the gateway drop its sockets and expects one broken broadcast and a second client id.
 */
package cn.weldalor.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.alvevel.reading.app.TestApplication;



import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;


/** The app's push client against the stand-in gateway (stubs/server) that the test app points it at. */
@RunWith(RobolectricTestRunner.class)
public class PushClientTest {
    /**
     * Suffixes of the received push broadcasts in arrival order, such as "heartbeat" for the
     * action package + ".push.heartbeat"; JUnit builds a new instance, and so a new list, for each
     * test.
     */
    private final List<String> actions = new ArrayList<>();

    /**
     * Runs before the test body, so broadcasts delivered on the main looper during the test's
     * waits reach the receiver; the filter takes the three actions, each prefixed with the package
     * name.
     */
    @Before
    public void listen() {
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{".push.client_id", ".push.heartbeat", ".push.broken"}) {
            filter.addAction(pkg + action);
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cuts the package name and ".push." off the action: with package "a.b", the
                // action "a.b.push.broken" becomes "broken", the name that count compares against.
                actions.add(intent.getAction().substring(pkg.length() + ".push.".length()));
            }
        }, filter);
    }

    /**
     * Polls done for up to 20 seconds of wall time, running the main looper on each round so
     * queued broadcasts are delivered; the failure message lists the broadcasts seen so far.
     */
    private void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out; broadcasts: " + actions, System.currentTimeMillis() < end);
            // Runs only the tasks already due and leaves the looper's clock where it is.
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
        // the app's start-up started the client
        Application app = RuntimeEnvironment.getApplication();
        // Exactly one client id after start-up; a count of two would mean an extra connect.
        await(() -> count("client_id") == 1);

        // the heartbeat alarm, every half the route's interval, fires once that much time has passed
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // A 15000 ms repeat is half the route's interval, so that interval is 30000 ms.
        assertEquals(15000, alarm.getIntervalMs());
        // Moves the clock 20 s, past the 15 s period, before the alarm's PendingIntent is sent by
        // hand.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        alarm.operation.send();
        await(() -> count("heartbeat") == 1);

        // Dropping the sockets must give exactly one broken broadcast and a reconnect that yields
        // the second client id.
        TestApplication.server().pushGateway().dropConnections();
        await(() -> count("client_id") == 2);
        assertEquals(1, count("broken"));
    }
}
