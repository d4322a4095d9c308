/*
 * Runs JsonTask requests against a JDK HttpServer on a loopback port that the OS picks, with
 * NetworkClient's base URL pointed at it. Three contexts answer: a signature-checking echo, an
 * HTTP 500 and a ret -11 reply. The listener collects finished tasks and also asserts that it runs
 * on the main looper. waitFor pumps that looper until the expected count arrives. AuthFailWatcher
 * records kEventAuthFail events from the default EventBus. Together the tests cover response
 * parsing, error reporting, logout signalling, and cancelled tasks never reaching the listener.
 */
package cn.cydevex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.cydevex.EnumValue;
import cn.cydevex.jni.StringKit;
import de.greenrobot.event.EventBus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HttpTask / JsonTask against a server this test runs on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
    private HttpServer server;
    private NetworkClient client;
    /**
     * Holds tasks in the order their callbacks ran. Tests index into it, so the finishing order
     * matters once two tasks are started.
     */
    private final List<HttpTask> finished = new ArrayList<>();
    private final HttpTask.OnTaskFinishListener listener = new HttpTask.OnTaskFinishListener() {
        @Override
        public void onTaskFinish(HttpTask task) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            finished.add(task);
        }
    };

    /**
     * A public class with a public onEvent method is the shape greenrobot EventBus looks for on
     * registration. Events of any other type are dropped.
     */
    public static class AuthFailWatcher {
        final List<EnumValue> events = new ArrayList<>();

        public void onEvent(EnumValue event) {
            if (event.getType() == HttpEventType.kEventAuthFail) {
                events.add(event);
            }
        }
    }

    /**
     * Declaring the exact byte length makes the exchange send a fixed-length body. Closing the
     * stream then completes the response.
     */
    private static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static String readBody(HttpExchange exchange) throws java.io.IOException {
        InputStream is = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns -1, so bodies longer than the 4096-byte buffer are gathered in
        // several chunks.
        for (int n; (n = is.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the OS for a free port. The real one is read back from getAddress when the
        // base URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Echoes "name" when the query's sign is the MD5 of the body, as the real server checks it.
        server.createContext("/echo", exchange -> {
            String body = readBody(exchange);
            String sign = new String(new StringKit().encodeMD5Native(body));
            // The query must be exactly "sign=<md5>&v=1". Any other order or extra parameter makes
            // the request count as unsigned.
            boolean signed = exchange.getRequestURI().getQuery().equals("sign=" + sign + "&v=1");
            String name;
            try {
                name = new JSONObject(body).optString("name");
            } catch (org.json.JSONException e) {
                // The handler may only throw IOException, so JSON parse failures are wrapped.
                throw new java.io.IOException(e);
            }
            reply(exchange, 200, signed
                    ? "{\"ret\":1,\"data\":{\"ent\":{\"name\":\"" + name + "\"}}}"
                    : "{\"ret\":-1,\"msg\":\"bad sign\"}");
        });
        server.createContext("/broken", exchange -> reply(exchange, 500, "oops"));
        server.createContext("/expired", exchange -> reply(exchange, 200, "{\"ret\":-11,\"msg\":\"session expired\"}"));
        server.start();

        // NetworkClient is shared across tests, so the base URL is set again each time to this
        // server's new port.
        client = NetworkClient.getInstance(RuntimeEnvironment.getApplication());
        client.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private void waitFor(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // The loop stops on the count or the deadline. The assertion afterwards fails on a timeout
        // and also on any extra callbacks past count.
        while (finished.size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, finished.size());
    }

    @Test
    public void signedJsonPostRoundTrip() throws Exception {
        JsonTask task = new JsonTask("/echo", client, new JSONObject().put("name", "ann"), listener);
        task.start();
        waitFor(1);

        assertSame(task, finished.get(0));
        assertTrue(task.result.success);
        // For a JsonTask the parsed result and the response field are the same object.
        assertSame(task.result, task.response);
        // The name is echoed only if the server's MD5 of the body matches the sign the client
        // attached. Otherwise the reply is ret -1 with no data.
        assertEquals("ann", task.result.data.getJSONObject("ent").getString("name"));
    }

    @Test
    public void serverErrorsReachTheListenerAndAnExpiredSessionIsAnnounced() throws Exception {
        AuthFailWatcher watcher = new AuthFailWatcher();
        EventBus.getDefault().register(watcher);
        try {
            new JsonTask("/broken", client, new JSONObject(), listener).start();
            waitFor(1);
            NetworkClient.HttpResponse broken = finished.get(0).result;
            assertFalse(broken.success);
            // A plain HTTP 500 comes back as errorCode 500 with success false, and it does not ask
            // for a logout.
            assertEquals(500, broken.errorCode);
            assertNotNull(broken.getErrorMessage());
            assertFalse(broken.shouldLogout());
            // the app's own start-up requests may announce theirs too
            int before = watcher.events.size();

            // This server uses ret -11 for an expired session. The task must mark it shouldLogout
            // and post at least one more kEventAuthFail than were counted before.
            new JsonTask("/expired", client, new JSONObject(), listener).start();
            waitFor(2);
            NetworkClient.HttpResponse expired = finished.get(1).result;
            assertFalse(expired.success);
            assertEquals("session expired", expired.errMsg());
            assertTrue(expired.shouldLogout());
            assertTrue(watcher.events.size() > before);
        } finally {
            // Unregistered in finally so the watcher never stays on the process-wide default bus
            // after a failed assertion.
            EventBus.getDefault().unregister(watcher);
        }
    }

    @Test
    public void cancelledTasksAreNotReported() throws Exception {
        Object owner = new Object();
        HttpTask dropped = new JsonTask("/echo", client, new JSONObject().put("name", "a"), listener);
        // cancelAll works by tag. kept has no tag, so cancelling owner leaves it running.
        dropped.setTag(owner);
        dropped.start();
        HttpTask kept = new JsonTask("/echo", client, new JSONObject().put("name", "b"), listener).start();
        // Cancelled straight after start and before the main looper is pumped, so only kept's
        // callback may arrive.
        HttpTask.cancelAll(owner);

        waitFor(1);
        // The extra wait and pump give any late callback for dropped a chance to arrive, so the
        // size check would catch it.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished.size());
        assertSame(kept, finished.get(0));
        assertTrue(dropped.isCancelled());
    }
}
