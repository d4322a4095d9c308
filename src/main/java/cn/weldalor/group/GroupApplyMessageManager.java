/*
 * Holds pending group join requests keyed by ask id, saved per account to a JSON file and replaced
 * as a whole from the "/im/group/asklist" endpoint. On first use it reads the current account's
 * file, or a shared file when the account file does not exist yet. Adding, removing and refreshing
 * all go through scheduleSave, which folds changes into one handler post that writes the file and
 * then calls each TimeTickListener with the current time. Readers get a newest-first copy from
 * getSortedMessages.
 */
package cn.weldalor.group;

import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.module.account.AccountManagerImpl;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.PathManager;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.file.StreamFiles;
import cn.weldalor.net.TaskFactory;

public class GroupApplyMessageManager {

    /**
     * Keyed by ask id, so each ask is held once and a later copy with the same id replaces the
     * earlier one.
     */
    private final HashMap<Long, GroupApplyMessage> messages = new HashMap<>();

    private final CopyOnWriteArrayList<TimeTickListener> listeners =
            new CopyOnWriteArrayList<>();

    private static final Object lock = new Object();
    private static GroupApplyMessageManager instance = null;

    private GroupApplyMessageManager() {
        loadMessages();
    }

    /**
     * The null check sits inside the lock, so every call takes the lock.
     */
    public static GroupApplyMessageManager getInstance() {
        synchronized (lock) {
            if (null == instance) {
                instance = new GroupApplyMessageManager();
            }
        }

        return instance;
    }

    /**
     * A missing or unreadable file or a missing "messages" array leaves the map empty; array
     * entries that are not objects are skipped.
     */
    private void loadFromFile(String filePath) {
        File file = new File(filePath);
        JSONObject obj = StreamFiles.readJson(file, "");
        if (null == obj) {
            return;
        }

        JSONArray arr = obj.optJSONArray("messages");
        if (null == arr) {
            return;
        }

        for (int i = 0; i < arr.length(); ++i) {
            JSONObject itemJson = arr.optJSONObject(i);
            if (null != itemJson) {
                GroupApplyMessage message = new GroupApplyMessage().fromJson(itemJson);
                messages.put(message.getAskId(), message);
            }
        }
    }

    /**
     * The shared file is read only while the account file is absent; after the first save the
     * account file exists and is used from then on.
     */
    private void loadMessages() {
        File file = new File(getFilePath());
        if (file.exists()) {
            loadFromFile(getFilePath());
        } else {
            loadFromFile(getLegacyFilePath());
        }
    }

    private void saveToFile() {
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            for (GroupApplyMessage message : messages.values()) {
                arr.put(message.toJson());
            }

            obj.put("messages", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StreamFiles.writeJson(obj, new File(getFilePath()), "");
    }

    /**
     * The path includes the current account's uid and is recomputed at each save.
     */
    private String getFilePath() {
        return PathManager.getInstance().getDataDir()
                + "GroupApplyMessageManager"
                + AccountManagerImpl.getCurrent().getUid()
                + "";
    }

    private String getLegacyFilePath() {
        return PathManager.getInstance().getDataDir() + "GroupApplyMessageManager.dat";
    }

    /**
     * Returns a new list, so editing it leaves the map unchanged. Sorted by ask id, highest first:
     * ids 5, 9, 7 come out as 9, 7, 5.
     */
    public ArrayList<GroupApplyMessage> getSortedMessages() {
        ArrayList<GroupApplyMessage> list = new ArrayList<>();
        for (GroupApplyMessage message : messages.values()) {
            list.add(message);
        }

        Collections.sort(list, new Comparator<GroupApplyMessage>() {
            @Override
            public int compare(GroupApplyMessage lhs, GroupApplyMessage rhs) {
                if (lhs.getAskId() > rhs.getAskId()) {
                    return -1;
                } else if (lhs.getAskId() < rhs.getAskId()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        return list;
    }

    public void addMessage(GroupApplyMessage message) {
        messages.put(message.getAskId(), message);
        scheduleSave();
    }

    /**
     * After the local removal a fresh list is requested; if it succeeds it replaces the whole map.
     */
    public void removeMessage(GroupApplyMessage message) {
        messages.remove(message.getAskId());
        fetchApplyList();
        scheduleSave();
    }

    /**
     * Matching keys are collected first and removed afterwards, because removing from the map
     * while iterating entrySet would throw ConcurrentModificationException. Messages without a
     * group are kept, and a save is scheduled even if nothing matched.
     */
    public void removeByGroupId(long groupId) {
        ArrayList<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, GroupApplyMessage> entry : messages.entrySet()) {
            GroupApplyMessage message = entry.getValue();
            if (null != message.getGroup()
                    && message.getGroup().getDialogId() == groupId) {
                ids.add(entry.getKey());
            }
        }

        for (Long id : ids) {
            messages.remove(id);
        }

        scheduleSave();
    }

    /**
     * True while a save runnable is posted and not yet run; further changes in that window are
     * written by the same save.
     */
    private boolean saveScheduled;

    private void scheduleSave() {
        if (saveScheduled) {
            return;
        }

        saveScheduled = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                saveToFile();
                notifyListeners();
                saveScheduled = false;
            }
        });
    }

    /**
     * Bound to the Looper of the thread that creates the manager; saves and listener calls run
     * there.
     */
    private Handler handler = new Handler();

    /**
     * Only one list request at a time; calls made while one is in flight return at once.
     */
    private boolean fetching = false;

    public void fetchApplyList() {
        if (fetching) {
            return;
        }

        fetching = true;

        JSONObject obj = new JSONObject();
        TaskFactory.getInstance().createTask("/im/group/asklist", obj,
                new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask httpTask) {
                        // Cleared before the success check so that a failed fetch can be retried.
                        fetching = false;

                        if (httpTask.result.success) {
                            // On success the server list replaces the local one completely. The
                            // addMessage calls below schedule saves that fold into the one
                            // scheduled here while it is still pending.
                            messages.clear();
                            scheduleSave();
                            JSONArray arr = httpTask.result.data.optJSONArray("asks");
                            if (null != arr) {
                                for (int i = 0; i < arr.length(); ++i) {
                                    addMessage(new GroupApplyMessage().fromJson(arr.optJSONObject(i)));
                                }
                            }
                        } else {
                            // On failure the server's error message is shown as a toast and the
                            // local list is left as it was.
                            ToastUtil.show(httpTask.result.errorMsg());
                        }
                    }
                });
    }

    public void addListener(TimeTickListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(TimeTickListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        // Every listener gets the same wall-clock time for this notification.
        long nowMillis = System.currentTimeMillis();
        for (TimeTickListener listener : listeners) {
            listener.onTick(nowMillis);
        }
    }

    public interface TimeTickListener {
        void onTick(long nowMillis);
    }
}
