/*
 * Wraps a string-keyed map of log fields that is serialized to a JSON string for storage and
 * upload, and parsed back from one. put creates the map lazily, so a fresh item has no map until
 * its first put. clientts and id are ordinary entries in the same map.
 */
package cn.cydevex.util.log;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志项
 */
public class LogItem {
    private Map<String, Object> data;

    /**
     * 转换为json格式
     */
    public String toJson() {
        // Returns null instead of throwing when a value cannot be put into the JSON object.
        try {
            JSONObject json = new JSONObject();
            for (String key : data.keySet()) {
                Object val = data.get(key);
                json.put(key, val);
            }
            return json.toString();
        } catch (JSONException e) {
            Log.e("LogItem", e.getMessage());
            return null;
        }
    }

    /**
     * 由json解析日志项
     */
    public static LogItem fromJson(String json) {
        // Null, empty or unparsable text yields null, so callers must handle a missing item.
        if (json == null || json.length() == 0) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            LogItem item = new LogItem();
            Map<String, Object> data = new HashMap<>();
            // Values keep the boxed types org.json produced, so a number that fits in an int comes
            // back as Integer, not Long.
            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
                String key = iter.next();
                Object val = jsonObject.get(key);
                data.put(key, val);
            }
            item.data = data;
            return item;

        } catch (JSONException e) {
            Log.e("LogItem", e.getMessage());
            return null;
        }
    }

    /**
     * 输入键值对
     */
    public void put(String key, Object val) {
        if (this.data == null) {
            this.data = new HashMap<>();
        }
        this.data.put(key, val);
    }

    /**
     * 取得键对应的值
     */
    public Object get(String key) {
        if (this.data == null) {
            return null;
        }
        return this.data.get(key);
    }

    /**
     * 设置时间戳
     */
    public void setClientTs(long ts) {
        this.put("clientts", ts);
    }

    public long getClientTs() {
        Object tsObj = data.get("clientts");
        // setClientTs stores a Long, but after a JSON round trip a value that fits in an int is an
        // Integer, so both boxed types are accepted.
        if (tsObj instanceof Integer) {
            return (Integer)tsObj;
        }
        return (Long)data.get("clientts");
    }

    public void setId(String id) {
        this.put("id", id);
    }

    public String getId() {
        return (String)this.get("id");
    }

    @Override
    public String toString() {
        return toJson();
    }
}
