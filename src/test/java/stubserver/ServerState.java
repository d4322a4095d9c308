package stubserver;

import com.alvevel.reading.app.TestApplication;

import java.lang.reflect.Field;

/** What tests read of the stand-in's store (TestApplication.server()), and the one thing they set: a paid order. */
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
}
