/*
 * Stand-in for the app's backend (stubs/server), whose real server can't be had: a plain HTTP
 * server on 127.0.0.1 that answers the app's API under /klian as cn.cydevex.net.NetworkClient
 * parses it ({"ret": 1, "data": {...}}, or {"ret": code, "msg": text}), serves the seed's
 * files and uploads under /res/, the push route under PUSH_ROUTE_PATH, WeChat's OAuth code exchange
 * (a sign-in stand-in), and starts the push gateway (stubserver.push.PushGateway) the IM paths
 * hand messages to.
 *
 * Start: mvn -q -o test-compile exec:java -Dexec.mainClass=stubserver.Server
 *        -Dexec.classpathScope=test -Dexec.args="<http port> [<push port> [<data dir>]]"
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import stubserver.push.PushGateway;

public final class Server {
    /** The server's log; verification codes are written here. */
    public static final Logger LOG = Logger.getLogger("stubserver");
    public static final String API_PREFIX = "/klian";
    public static final String PUSH_ROUTE_PATH = "/push/route";

    interface Handler {
        JSONObject handle(Request request) throws Exception;
    }

    private final Map<String, Handler> routes = new HashMap<>();
    private final Store store;
    final PushGateway push;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Port 0 (either one) takes any free port; dataDir holds seed.json and res/. */
    public Server(int httpPort, int pushPort, File dataDir) throws Exception {
        store = new Store(dataDir);
        push = new PushGateway(pushPort);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.setExecutor(executor);
        http.createContext(API_PREFIX + "/", this::api);
        http.createContext("/res/", this::resource);
        http.createContext(PUSH_ROUTE_PATH, exchange ->
                reply(exchange, 200, "application/json", push.routeJson().getBytes(StandardCharsets.UTF_8)));
        http.createContext("/sns/oauth2/access_token", this::weChatOAuth);
        AccountPaths.register(routes);
        AppPaths.register(routes, this);
        ImPaths.register(routes, this);
        StartPaths.register(routes);
        store.reading = ReadingPaths.register(routes);
        GrowthPaths.register(routes, this);
        store.talk = TalkPaths.register(routes, store);
        UserPaths.register(routes);
    }

    public void start() {
        push.start();
        http.start();
        LOG.info("stub server on http://127.0.0.1:" + port() + API_PREFIX
                + ", push route http://127.0.0.1:" + port() + PUSH_ROUTE_PATH
                + ", push gateway port " + push.port());
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        push.stop();
    }

    /** The push stand-in this server runs. */
    public PushGateway pushGateway() {
        return push;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(API_PREFIX.length());
        Handler handler = routes.get(path);
        if (handler == null) {
            LOG.warning("no such path: " + path);
            reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        JSONObject answer;
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            Request request = new Request(store, path, host != null ? host : "127.0.0.1:" + port(),
                    exchange.getRemoteAddress().getAddress().getHostAddress(),
                    exchange.getRequestHeaders().getFirst("Content-Type"),
                    Request.readAll(exchange.getRequestBody()));
            synchronized (store) {
                answer = Request.obj("ret", 1, "data", handler.handle(request));
            }
        } catch (Request.ApiError e) {
            LOG.info(path + " refused: " + e.ret + " " + e.getMessage());
            answer = Request.obj("ret", e.ret, "msg", e.getMessage());
        } catch (Exception e) {
            LOG.log(Level.WARNING, path + " failed", e);
            answer = Request.obj("ret", -1, "msg", String.valueOf(e));
        }
        reply(exchange, 200, "application/json; charset=utf-8",
                answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** WeChat's OAuth code exchange (AccountPaths.wxAccessToken): GET ?appid=..&code=.. */
    private void weChatOAuth(HttpExchange exchange) throws IOException {
        String code = null;
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("code=")) {
                code = pair.substring("code=".length());
            }
        }
        JSONObject answer;
        synchronized (store) {
            answer = AccountPaths.wxAccessToken(store, code);
        }
        reply(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The seed's files (data/res) and the uploads kept in memory. */
    private void resource(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/res/".length());
        Request.Part upload;
        synchronized (store) {
            upload = store.uploads.get(name);
        }
        File file = new File(store.resDir, name);
        if (upload != null) {
            reply(exchange, 200, upload.contentType, upload.bytes);
        } else if (!name.contains("..") && file.isFile()) {
            reply(exchange, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
        } else {
            reply(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: http port, push port (both default 0: any free port), data dir. */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int pushPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        File data = new File(args.length > 2 ? args[2] : "stubs/server/data");
        new Server(httpPort, pushPort, data).start();
    }
}
