/*
 * Runs QueryList paging against a local HttpServer that serves slices of 45 numbers by the
 * request's offset and limit. It checks the items, the extra total, hasMore, the loading flag and
 * the order of success/refresh callbacks. Callbacks come back through Robolectric's main looper,
 * so each test step triggers a query and then pumps that looper in waitFor until the expected
 * number of callbacks arrives. failNext makes one response fail, and requests counts what reached
 * the server.
 */
package cn.cydevex.data.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.cydevex.net.NetworkClient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** QueryList paging against a server this test runs on 127.0.0.1, which holds the numbers 0..44. */
@RunWith(RobolectricTestRunner.class)
public class QueryListTest {
    private static final int TOTAL = 45;

    private HttpServer server;
    private NetworkClient client;
    /**
     * Consumed with getAndSet(false), so only the next request gets a 503 and later ones are
     * served normally.
     */
    private final AtomicBoolean failNext = new AtomicBoolean();
    private final AtomicInteger requests = new AtomicInteger();

    /** Items are the numbers as strings; the page's "total" is the extra data. */
    private class Numbers extends QueryList<String> {
        int total;

        @Override
        protected String getQueryUrl() {
            return "/numbers";
        }

        @Override
        protected NetworkClient getNetworkClient() {
            return client;
        }

        @Override
        protected Object parseItem(JSONObject element) {
            // The element {"n": 7} becomes "n7", which is the form the assertions compare against.
            return "n" + element.optInt("n");
        }

        @Override
        protected void parseExtra(JSONObject page) {
            total = page.optInt("total");
        }
    }

    /** Listens under one of the other spellings of the query callback. */
    private static class Results implements QueryList.OnQueryFinishedListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onQueryFinished(boolean success, boolean isRefresh, String msg) {
            calls.add(success + "/" + isRefresh);
        }
    }

    /**
     * Reads the request body to its end so that page() can parse the offset and limit from the
     * JSON it holds.
     */
    private static String readBody(HttpExchange exchange) throws java.io.IOException {
        InputStream is = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = is.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private String page(String requestBody) throws JSONException {
        JSONObject request = new JSONObject(requestBody);
        int offset = request.getInt("offset");
        // Cuts the slice at TOTAL. Offset 40 with limit 20 gives items 40..44 and more=false;
        // offset 20 gives 20..39 and more=true.
        int end = Math.min(TOTAL, offset + request.getInt("limit"));
        JSONArray items = new JSONArray();
        for (int i = offset; i < end; i++) {
            items.put(new JSONObject().put("n", i));
        }
        JSONObject ent = new JSONObject().put("items", items).put("more", end < TOTAL).put("total", TOTAL);
        return new JSONObject().put("ret", 1).put("data", new JSONObject().put("ent", ent)).toString();
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/numbers", exchange -> {
            requests.incrementAndGet();
            String body = readBody(exchange);
            byte[] bytes;
            int code = 200;
            if (failNext.getAndSet(false)) {
                code = 503;
                bytes = "busy".getBytes("UTF-8");
            } else {
                try {
                    bytes = page(body).getBytes("UTF-8");
                } catch (JSONException e) {
                    // The handler may only throw IOException, so a malformed request body is
                    // rethrown wrapped in one.
                    throw new java.io.IOException(e);
                }
            }
            // The headers, with the exact body length, must go out before the body is written.
            exchange.sendResponseHeaders(code, bytes.length);
            OutputStream os = exchange.getResponseBody();
            os.write(bytes);
            os.close();
        });
        server.start();

        client = NetworkClient.getInstance(RuntimeEnvironment.getApplication());
        client.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void waitFor(Results results, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (results.calls.size() < count && System.currentTimeMillis() < deadline) {
            // Runs the callbacks posted to the main looper, which Robolectric otherwise holds
            // back. The sleep lets the network thread make progress, up to a 20 s deadline.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails with the count actually received if the deadline passed first.
        assertEquals(count, results.calls.size());
    }

    @Test
    public void pagesUntilTheServerHasNoMore() throws Exception {
        Numbers list = new Numbers();
        Results results = new Results();
        list.registerOnQueryFinishListener(results);

        list.refresh();
        waitFor(results, 1);
        // The first page holds 20 items, and the assertions after it assume that page size.
        assertEquals(20, list.itemCount());
        assertEquals("n0", list.itemAt(0));
        assertEquals(45, list.total);
        assertTrue(list.hasMore());

        list.queryMore();
        waitFor(results, 2);
        list.queryMore();
        waitFor(results, 3);
        // Two more pages, of 20 and 5 items, bring the list to all 45, the last being n44.
        assertEquals(45, list.count());
        assertEquals("n44", list.get(44));
        assertFalse(list.hasMore());
        assertEquals("[true/true, true/false, true/false]", results.calls.toString());

        // Nothing more to ask for: no request goes out.
        list.queryMore();
        // Only the requests for offsets 0, 20 and 40 reached the server; a fourth would mean
        // queryMore ignored hasMore.
        assertEquals(3, requests.get());

        // A refresh starts over from the first page.
        list.refresh();
        waitFor(results, 4);
        // The list is back to one page of 20, with more to come.
        assertEquals(20, list.itemCount());
        assertTrue(list.hasMore());
    }

    @Test
    public void aFailedPageKeepsTheItemsAndCanBeAskedForAgain() throws Exception {
        Numbers list = new Numbers();
        Results results = new Results();
        list.addDataObserver(results);

        list.refresh();
        waitFor(results, 1);

        failNext.set(true);
        list.queryMore();
        waitFor(results, 2);
        // The failure is reported as not a refresh, and the 20 items already held stay.
        assertEquals("false/false", results.calls.get(1));
        assertEquals(20, list.itemCount());
        assertTrue(list.hasMore());
        assertFalse(list.isLoadingMore());

        // The retry asks for the same page again, so items 20..39 follow directly and n39 lands at
        // index 39.
        list.queryMore();
        waitFor(results, 3);
        assertEquals("true/false", results.calls.get(2));
        assertEquals(40, list.itemCount());
        assertEquals("n39", list.itemAt(39));
    }
}
