/*
 * Keeps one callback per name in a shared singleton and runs them all on demand; registering an
 * existing name replaces its callback, and fireAll runs them in HashMap order, not registration
 * order.
 */
package cn.cydevex.event;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EventBus {

    private static EventBus instance = new EventBus();
    public static EventBus getInstance() {
        return instance;
    }

    private Map<String,Callback2> listeners;
    public EventBus() {
        listeners = new HashMap<>();
    }

    public void register(String name, Callback2 cb) {
        listeners.put(name, cb);
    }

    public void fireAll() {
        Set<String> keys = listeners.keySet();
        for (String key : keys) {
            listeners.get(key).run();
        }
    }
}
