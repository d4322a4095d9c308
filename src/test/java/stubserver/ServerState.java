package stubserver;

import com.alvevel.reading.app.TestApplication;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.json.JSONObject;

/**
 * What tests read of the stand-in's store (TestApplication.server()), the one thing they set: a
 * paid order, and another user's device posting to it.
 */
public final class ServerState {
    private ServerState() {
    }

    private static Store store() {
        try {
            Field field = Server.class.getDeclaredField("store");
            field.setAccessible(true);
            return (Store) field.get(TestApplication.server());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shells a user has left to spend. */
    public static long shells(long uid) {
        Store store = store();
        synchronized (store) {
            return store.user(uid).expRemain;
        }
    }

    public static boolean owns(long uid, long commodityId) {
        Store store = store();
        synchronized (store) {
            return store.user(uid).commodities.contains(commodityId);
        }
    }

    /** The commodity pieces the treasure box gave a user, as bits of pieces 0..3 summed over commodities. */
    public static int pieceCount(long uid) {
        Store store = store();
        synchronized (store) {
            int count = 0;
            for (int bits : store.growth.pieces.getOrDefault(uid, new java.util.HashMap<>()).values()) {
                count += Integer.bitCount(bits);
            }
            return count;
        }
    }

    /** The newest message of a chat (a group's dialog id) as the push stand-in hands it to a user. */
    public static String lastPush(long chatId, long uid) throws Exception {
        Store store = store();
        synchronized (store) {
            Store.Message last = null;
            for (Store.Message m : store.messages) {
                last = m.to == chatId ? m : last;
            }
            return ImPaths.payload(store, last, uid);
        }
    }

    /** The id of the newest shell paper a user sent, 0 if none. */
    public static long lastShellPaper(long uid) {
        Store store = store();
        synchronized (store) {
            long id = 0;
            for (GrowthPaths.ShellPaper paper : store.growth.shellPapers.values()) {
                id = paper.uid == uid ? paper.id : id;
            }
            return id;
        }
    }

    /** The id of the newest deposit order a user made, 0 if none. */
    public static long lastOrder(long uid) {
        Store store = store();
        synchronized (store) {
            long id = 0;
            for (GrowthPaths.Order order : store.growth.orders.values()) {
                id = order.uid == uid ? order.orderId : id;
            }
            return id;
        }
    }

    /** Marks an order paid, as only a payment provider could: the stand-in has none. */
    public static void markPaid(long orderId) {
        Store store = store();
        synchronized (store) {
            store.paidOrders.add(orderId);
        }
    }

    /** The verification code last sent to a phone for a purpose (vtype), as its text message tells it. */
    public static String sentCode(String vtype, String phone) {
        Store store = store();
        synchronized (store) {
            return store.codes.get(vtype + "|86|" + phone);
        }
    }

    /** Whether a class has homework with that description. */
    public static boolean hasHomework(long dialogId, String desc) {
        Store store = store();
        synchronized (store) {
            for (GrowthPaths.Homework work : store.growth.homework) {
                if (work.bussId == dialogId && desc.equals(work.desc)) {
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean hasApplied(long dialogId, long uid) {
        Store store = store();
        synchronized (store) {
            for (GrowthPaths.Ask ask : store.growth.asks.values()) {
                if (ask.dialogId == dialogId && ask.uid == uid) {
                    return true;
                }
            }
            return false;
        }
    }

    public static boolean isMember(long dialogId, long uid) {
        Store store = store();
        synchronized (store) {
            return store.group(dialogId).members.contains(uid);
        }
    }

    /** Whether the app's push connection is bound to the user, so the gateway delivers to it. */
    public static boolean pushBound(long uid) {
        try {
            Field field = stubserver.push.PushGateway.class.getDeclaredField("bindings");
            field.setAccessible(true);
            return ((Map<?, ?>) field.get(TestApplication.server().pushGateway())).containsValue(uid);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Another user's device: logs in to the stand-in over HTTP and posts the body to the path. */
    public static JSONObject postAs(String phone, String password, String path, JSONObject body) throws Exception {
        StringBuilder pw = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8))) {
            pw.append(String.format("%02x", b));
        }
        JSONObject login = post("/account/login", new JSONObject().put("area", "86").put("phone", phone)
                .put("pw", pw.toString()));
        return post(path, body.put("token", login.getJSONObject("data").getString("token")));
    }

    private static JSONObject post(String path, JSONObject body) throws Exception {
        URL url = new URL("http://127.0.0.1:" + TestApplication.server().port() + "/klian" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
