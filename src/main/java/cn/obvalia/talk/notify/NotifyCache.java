/*
 * Tracks red-dot badges by comparing, per key, the "ct" timestamp last sent by the server with the
 * one the user last read. Both lists persist as JSON files in the data dir. refresh loads the
 * cached files, then requests the notify list; on success it replaces the server list, seeds key
 * "me", saves the server file and posts a kRedPointUpdate event on the EventBus. hasNewNotify
 * reads both lists, and markRead copies the server timestamp into the client list, saves the
 * client file and posts the same event. One shared instance is created on the first getInstance
 * call.
 */
package cn.obvalia.talk.notify;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.EnumValue;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.file.StreamFiles;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ApiHelper;

/**
 * 小红点更新
 */
public class NotifyCache implements Serializable {

    private static NotifyCache notifyCache = null;

    /**
     * Timestamps of the latest server state, from the server file or the last successful request.
     */
    private final NotifyList serverList = new NotifyList();
    /**
     * Timestamps the user has already read, written only by markRead and the client file.
     */
    private final NotifyList clientList = new NotifyList();

    //小红点通知定义
    public enum NotifyEvent {
        //刷新红点
        kRedPointUpdate,
    }


    private NotifyCache() {

    }

    public static NotifyCache getInstance() {
        if (null == notifyCache) {
            notifyCache = new NotifyCache();
        }
        return notifyCache;
    }

    private void load() {
        // If the client file is absent or unreadable, the method returns before the server file is
        // read, so the server list keeps its current contents.
        JSONObject readJson = StreamFiles.readJson(new File(getClientFilePath()), "utf-8");
        if (null == readJson) {
            return;
        }
        // parse clears the list first, so file contents replace what was held in memory.
        clientList.parse(readJson);

        readJson = StreamFiles.readJson(new File(getServerFilePath()), "utf-8");
        if (null == readJson) {
            return;
        }
        serverList.parse(readJson);
    }

    private String getClientFilePath() {
        return AppComponents.getPathManager().getDataDir() + "FunctionNotifyClient.dat";
    }

    private String getServerFilePath() {
        return AppComponents.getPathManager().getDataDir() + "FunctionNotifyServer.dat";
    }

    private void saveToFile(String path, JSONObject json) {
        if (null == json) {
            return;
        }
        StreamFiles.writeJson(json, new File(path), "utf-8");
    }


    public void refresh() {
        //加载完缓存后，接下来要到服务器获取最新的消息 ct值，更新红点状态
        load();

        final String url = "/base/configuration/picturebook/notify/list";
        ApiHelper.sendRequestWithTag(TalkApplication.getInstance(), url, new JSONObject(),
                new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.response.success) {
                            serverList.parse(task.response.data.optJSONObject("ent"));
                            //加载一个默认值
                            serverList.setTimestamp("me", 1L);
                            // The server file is written only on a successful response; a failed
                            // request leaves file and lists as loaded.
                            saveToFile(getServerFilePath(), serverList.toJson());
                            postRedPointUpdate();
                        }
                    }
                });
    }

    /**
     * 刷新红点事件
     */
    private void postRedPointUpdate() {
        EnumValue enumValue = new EnumValue(NotifyEvent.kRedPointUpdate);
        de.greenrobot.event.EventBus.getDefault().post(enumValue);
    }

    /**
     * @return 是否有新的消息需要通知
     * */
    public boolean hasNewNotify(String key) {
        boolean hasNew = false;
        // Example: server 5 and client 3 gives true, server 5 and client 5 gives false, and a key
        // unknown to the server reads 0 and always gives false.
        long serverCt = serverList.getTimestamp(key);
        if (serverCt > 0) {
            long clientCt = clientList.getTimestamp(key);
            if (serverCt > clientCt) {
                hasNew = true;
            }
        }
        return hasNew;
    }

    public void markRead(String key) {
        // For a key the server does not list, 0 is stored as its read timestamp.
        long timestamp = serverList.getTimestamp(key);
        clientList.setTimestamp(key, timestamp);
        saveToFile(getClientFilePath(), clientList.toJson());
        postRedPointUpdate();
    }


    private static class NotifyList {

        private final ArrayList<NotifyItem> items = new ArrayList<>();

        /**
         * Entries that are not JSON objects are skipped; a missing "items" array leaves the list
         * empty.
         */
        NotifyList parse(JSONObject jsonObject) {
            items.clear();
            JSONArray arrayValue = jsonObject.optJSONArray("items");
            if (null != arrayValue) {
                int len = arrayValue.length();
                for (int i = 0; i < len; ++i) {
                    JSONObject itemJson = arrayValue.optJSONObject(i);
                    if (null != itemJson) {
                        NotifyItem item = new NotifyItem().parse(itemJson);
                        items.add(item);
                    }
                }
            }
            return this;
        }

        public JSONObject toJson() {
            JSONObject j = new JSONObject();
            try {
                JSONArray arrayValue = new JSONArray();
                int len = items.size();
                NotifyItem item;
                for (int i = 0; i < len; ++i) {
                    item = items.get(i);
                    arrayValue.put(item.toJson());
                }
                j.put("items", arrayValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return j;
        }

        /**
         * Unknown keys read as 0, which hasNewNotify treats as nothing to show.
         */
        public long getTimestamp(String key) {
            NotifyItem item = findItem(key);
            if (null != item) {
                return item.timestamp;
            }
            return 0;
        }

        /**
         * Updates in place or appends, so keys set only through here stay unique; duplicates read
         * from JSON are kept, and findItem returns the first match.
         */
        public void setTimestamp(String key, long timestamp) {
            NotifyItem item = findItem(key);
            if (null != item) {
                item.timestamp = timestamp;
            } else {
                item = new NotifyItem();
                item.key = key;
                item.timestamp = timestamp;
                items.add(item);
            }
        }

        public NotifyItem findItem(String key) {
            NotifyItem item;
            int len = items.size();
            for (int i = 0; i < len; ++i) {
                item = items.get(i);
                // equals is called on the argument, so key must not be null.
                if (key.equals(item.key)) {
                    return item;
                }
            }
            return null;
        }
    }

    private static class NotifyItem {

        private long timestamp;
        private String key;

        public NotifyItem parse(JSONObject jsonObject) {
            // A missing "ct" reads as 0 and a missing "key" as an empty string.
            timestamp = jsonObject.optLong("ct", 0);
            key = jsonObject.optString("key", "");
            return this;
        }

        public JSONObject toJson() {
            JSONObject j = new JSONObject();
            try {
                j.put("ct", timestamp);
                j.put("key", key);
            } catch (JSONException e) {
            }
            return j;
        }
    }

}
