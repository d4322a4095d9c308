/*
 * Keeps one process-wide map from long keys to long timestamps. The map is loaded from a JSON file
 * in the data directory when the single instance is first created, and the whole file is rewritten
 * on every put. Callers compare a value against the stored one with hasNewerThan.
 */
package com.alvevel.reading.discovery.model;

import android.support.v4.util.LongSparseArray;

import cn.cydevex.util.file.StreamFiles;
import cn.cydevex.util.PathManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoverNotifyStore {
    private static DiscoverNotifyStore instance = null;
    /**
     * Filled only by load and put. LongSparseArray keeps its keys in ascending order, and persist
     * writes the entries in that order.
     */
    private final LongSparseArray<Long> timestamps = new LongSparseArray<>();

    public static DiscoverNotifyStore getInstance() {
        if (instance == null) {
            instance = new DiscoverNotifyStore();
        }
        return instance;
    }

    private DiscoverNotifyStore() {
        load();
    }

    private void save() {
        persist();
    }

    public void put(Long key, Long value) {
        timestamps.put(key, value);
        save();
    }

    private String getFilePath() {
        return PathManager.getInstance().getDataDir() + "discover_notify.dat";
    }

    private void load() {
        timestamps.clear();
        // On a null root the map stays empty.
        JSONObject root = StreamFiles.readJson(new File(getFilePath()), "");
        if (root == null) {
            return;
        }
        try {
            JSONArray keys = root.getJSONArray("discover_notify_key");
            for (int i = 0; i < keys.length(); ++i) {
                long key = keys.getLong(i);
                // Values are stored as strings, so each one is read back through toString and then
                // parsed. A JSONException stops the loop but keeps the entries read before it.
                Long value = Long.parseLong(root.get(String.valueOf(key)).toString());
                timestamps.put(key, value);
            }
        } catch (JSONException e) {
            // just ignore it
        }
    }

    private void persist() {
        JSONObject root = new JSONObject();
        JSONArray keys = new JSONArray();

        try {
            for (int i = 0; i < timestamps.size(); ++i) {
                long key = timestamps.keyAt(i);
                Long value = timestamps.valueAt(i);
                keys.put(String.valueOf(key));
                // Each key is written twice: once as a string in the key array, and once as the
                // property name that holds the value as a string. For example, {5: 100} becomes
                // {"discover_notify_key":["5"],"5":"100"}.
                root.put(String.valueOf(key), value.toString());
            }
            root.put("discover_notify_key", keys);
        } catch (Exception e) {
            // just ignore it
        }

        // The file is written even if building the object threw part way, so a partial object can
        // replace it.
        StreamFiles.writeJson(root, new File(getFilePath()), "");
    }

    public boolean hasNewerThan(Long key, Long value) {
        Long oldValue = timestamps.get(key);
        if (oldValue == null) {
            oldValue = 0l;
        }
        // The comparison is strictly greater, and a missing key counts as 0. With no entry and
        // value 0 the result is false; with 100 stored and value 90 it is true.
        return oldValue > value;
    }
}
