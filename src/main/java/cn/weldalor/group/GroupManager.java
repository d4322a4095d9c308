/*
 * Keeps an in-memory map from dialog id to GroupInfo for the current account. It loads the map
 * from a per-user file when the singleton is created, falling back to a shared default file, and
 * writes it back after changes. Local setters, updateGroup and the member and profile fetches all
 * change entries in place and then call scheduleSave. scheduleSave merges any number of changes
 * into one posted save followed by one onGroupsChanged broadcast. While a member or profile
 * request for a dialog id is waiting for its response, repeat calls for that id are dropped. The
 * homework class rank fetch only hands its result to a callback and never touches the map.
 */
package cn.weldalor.group;

import android.os.Handler;

import cn.cydevex.module.account.AccountManagerImpl;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.PathManager;
import cn.cydevex.util.ToastUtil;
import cn.cydevex.util.file.StreamFiles;
import cn.weldalor.chat.MemberInfoManager;
import cn.weldalor.model.GroupInfo;
import cn.weldalor.model.ScoreInfo;
import cn.weldalor.net.TaskFactory;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile GroupManager instance;

    // 群组信息字典
    private final HashMap<Long, GroupInfo> groups = new HashMap<>();

    // 群组信息变化
    public interface Listener {
        void onGroupsChanged();
    }

    /**
     * A copy-on-write list lets listeners add or remove themselves inside onGroupsChanged without
     * a ConcurrentModificationException; each notification loop walks a snapshot.
     */
    private final CopyOnWriteArrayList<Listener> listeners =
            new CopyOnWriteArrayList<Listener>();

    // HTTP:请求群组信息
    private final HashSet<Long> profileAskIds = new HashSet<>();

    // HTTP:请求群组成员信息
    private final HashSet<Long> memberQueryIds = new HashSet<>();

    // 单例
    public static GroupManager getInstance() {
        // The outer check skips locking once the instance exists; the inner check stops two
        // threads that both saw null from each building one.
        if (instance == null) {
            synchronized (GroupManager.class) {
                if (instance == null) {
                    instance = new GroupManager();
                }
            }
        }

        return instance;
    }

    /**
     * A Handler built with no arguments binds to the Looper of the creating thread, so posted
     * saves and listener calls run later on that thread, after the current message finishes.
     */
    private Handler handler = new Handler();

    private GroupManager() {
        // Groups are read only here, so the file chosen depends on the account that is current
        // when the singleton is first created.
        loadGroups();
    }

    // 读取本地的群组信息
    private void loadGroups() {
        // For uid 42 the per-user file is the dir plus "42GroupManager.dat"; only if that is
        // absent is the uid-less default file read.
        if (new File(getSaveFilePath()).exists()) {
            loadFromFile(getSaveFilePath());
        } else {
            loadFromFile(getDefaultFilePath());
        }
    }

    /**
     * A missing file, an unreadable file or a missing "groups" array leaves the map as it is;
     * entries that are not JSON objects are skipped.
     */
    private void loadFromFile(final String filePath) {
        JSONObject json = StreamFiles.readJson(new File(filePath), "");
        if (json == null) {
            return;
        }

        JSONArray jsGroups = json.optJSONArray("groups");
        if (jsGroups == null) {
            return;
        }

        for (int i = 0; i < jsGroups.length(); ++i) {
            JSONObject info = jsGroups.optJSONObject(i);
            if (info == null) {
                continue;
            }

            GroupInfo group = new GroupInfo().parseDetail(info);
            // Entries whose dialog id is 0 or negative are dropped and never enter the map.
            if (group.getDialogId() > 0) {
                groups.put(group.getDialogId(), group);
            }
        }
    }

    /**
     * Rewrites the whole file from the map each time. A JSONException while building the output is
     * only logged, and whatever json holds at that point is still written.
     */
    private void saveGroups() {
        JSONObject json = new JSONObject();

        JSONArray jsGroups = new JSONArray();

        try {
            Iterator<GroupInfo> it = groups.values().iterator();

            while (it.hasNext()) {
                GroupInfo group = it.next();
                jsGroups.put(group.toJson());

                // Each group's members are written along with the group list, so members are saved
                // on every group save.
                group.saveMembers();
            }

            json.put("groups", jsGroups);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StreamFiles.writeJson(json, new File(getSaveFilePath()), "");
    }

    private String getSaveFilePath() {
        return PathManager.getInstance().getDir() +
                AccountManagerImpl.getCurrent().getUid() + "GroupManager.dat";
    }

    private String getDefaultFilePath() {
        return PathManager.getInstance().getDir() + "GroupManager.dat";
    }

    /**
     * An unknown id gets a fresh empty GroupInfo that is not stored. Changes to it are lost, and
     * the next call returns a different object.
     */
    public GroupInfo getGroup(long dialogId) {
        GroupInfo groupInfo = groups.get(dialogId);
        return groupInfo != null ? groupInfo : new GroupInfo();
    }

    /**
     * Like the setters below, this changes only groups already in the map; unknown ids are ignored
     * and no save is scheduled.
     */
    public void setGroupMembership(long dialogId, boolean checked) {
        GroupInfo groupInfo = groups.get(dialogId);
        if (groupInfo != null) {
            groupInfo.changeMembership(checked);
            scheduleSave();
        }
    }

    public void setGroupQuiet(long dialogId, boolean quiet) {
        if (groups.containsKey(dialogId)) {
            GroupInfo group = groups.get(dialogId);
            group.setQuiet(quiet);
            scheduleSave();
        }
    }

    public void setGroupFast(long dialogId, boolean notify) {
        if (groups.containsKey(dialogId)) {
            GroupInfo group = groups.get(dialogId);
            group.setFast(notify);
            scheduleSave();
        }
    }

    public void setGroupName(long dialogId, String name) {
        if (groups.containsKey(dialogId)) {
            GroupInfo group = groups.get(dialogId);
            group.setGroupName(name);
            scheduleSave();
        }
    }

    public void setGroupRemark(long dialogId, String remark) {
        if (groups.containsKey(dialogId)) {
            GroupInfo group = groups.get(dialogId);
            // The remark is stored through setSign.
            group.setSign(remark);
            scheduleSave();
        }
    }

    // 更新group的信息
    public void updateGroup(JSONObject info) {
        // The info is parsed once into a new object just to learn its dialog id. A new id keeps
        // that object; a known id re-parses into the existing instance, so held references stay
        // valid.
        GroupInfo group = new GroupInfo().parseInfo(info);

        if (!groups.containsKey(group.getDialogId())) {
            groups.put(group.getDialogId(), group);
        } else {
            GroupInfo existing = groups.get(group.getDialogId());
            existing.parseInfo(info);
        }

        scheduleSave();
    }

    public void fetchGroup(long dialogId) {
        // Same as fetchGroupMembers with no completion callback.
        fetchGroupMembers(dialogId, null);
    }

    // 从服务器拉取群组的成员列表
    public void fetchGroupMembers(long dialogId, final Callback2 callback) {
        // Id 0 is never fetched. A call made while a request for the same id is still waiting
        // returns at once, and its callback is never invoked.
        if (dialogId == 0 || memberQueryIds.contains(dialogId)) {
            return;
        }
        memberQueryIds.add(dialogId);

        JSONObject postData = new JSONObject();
        try {
            postData.put("dialogid", dialogId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TaskFactory.getInstance().createTask(
                "/im/group/member", postData, new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        // Cleared first, so a later fetch for this id can be sent once this
                        // response has been handled.
                        memberQueryIds.remove(dialogId);

                        if (task.result.success) {
                            // Merge rule as in updateGroup, but using parseDetail: new ids are
                            // stored, known ids are updated in place.
                            GroupInfo groupInfo = new GroupInfo().parseDetail(task.result.data);
                            if (!groups.containsKey(groupInfo.getDialogId())) {
                                groups.put(groupInfo.getDialogId(), groupInfo);
                            } else {
                                GroupInfo group = groups.get(groupInfo.getDialogId());
                                group.parseDetail(task.result.data);
                            }

                            // 标记为true
                            setGroupMembership(dialogId, true);
                            scheduleSave();
                        } else {
                            // Error code 2 falls back to a profile fetch with error toasts on; any
                            // other error is shown as a toast.
                            if (2 == task.result.errorCode) {
                                fetchGroupProfile(dialogId, true);
                            } else {
                                ToastUtil.show(task.result.getErrorMsg());
                            }
                        }

                        // The callback runs after both success and failure, once the map and the
                        // toast handling are done.
                        if (callback != null) {
                            callback.onDone();
                        }
                    }
                });
    }

    public interface Callback2 {
        void onDone();
    }

    public interface GroupInfoCallback {
        void onClassRank(ScoreInfo scoreInfo);
    }

    //作业班级排名
    public void fetchHomeworkClassRank(long busid, final GroupInfoCallback callback) {
        final JSONObject postData = new JSONObject();
        try {
            postData.put("bussid", busid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TaskFactory.getInstance().createTask(
                "/ugc/homework/class/rank/get", postData, new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            JSONObject jsData = task.result.data.optJSONObject("");
                            if (jsData == null) {
                                return;
                            }
                            JSONObject jsInfo = jsData.optJSONObject("info");
                            if (jsInfo == null) {
                                return;
                            }
                            ScoreInfo info = new ScoreInfo();
                            info.parseJson(jsInfo);
                            if (callback != null) {
                                callback.onClassRank(info);
                            }
                        }
                    }
                });

    }

    // 获取群资料
    public void fetchGroupProfile(long dialogId, boolean showError) {
        // A call made while a profile request for this id is still waiting is dropped, and its
        // showError flag is ignored.
        if (profileAskIds.contains(dialogId)) {
            return;
        }

        profileAskIds.add(dialogId);

        JSONObject postData = new JSONObject();
        try {
            postData.put("dialogid", dialogId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TaskFactory.getInstance().createTask("/im/group/profileask", postData,
                new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        profileAskIds.remove(dialogId);

                        if (task.result.success) {
                            GroupInfo groupInfo = new GroupInfo().parseDetail(task.result.data);

                            if (groups.containsKey(groupInfo.getDialogId())) {
                                groups.get(groupInfo.getDialogId()).parseDetail(task.result.data);
                            } else {
                                groups.put(groupInfo.getDialogId(), groupInfo);
                            }

                            // load the admin info
                            if (task.result.data.has("admininfo")) {
                                UserInfo admin = new UserInfo().fromJson(
                                        task.result.data.optJSONObject("admininfo"));
                                MemberInfoManager.getInstance().mergeMember(admin, true);
                            }

                            scheduleSave();

                        } else if (showError) {
                            ToastUtil.show(task.result.getErrorMsg());
                        }
                    }
                });
    }

    /**
     * True from the moment the save runnable is posted until it has finished running.
     */
    private boolean saveScheduled;

    /**
     * Example: setGroupName followed by setGroupQuiet in the same handler message. The first call
     * posts the runnable and the second sees the flag and returns, so one file write and one
     * onGroupsChanged cover both changes.
     */
    private void scheduleSave() {
        if (saveScheduled) {
            return;
        }

        saveScheduled = true;

        // 延迟保存
        handler.post(new Runnable() {
            @Override
            public void run() {
                saveGroups();
                notifyListeners();

                // The flag is cleared only after notifying, so a scheduleSave made from inside a
                // listener's onGroupsChanged is dropped.
                saveScheduled = false;
            }
        });
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        for (Listener l : listeners) {
            l.onGroupsChanged();
        }
    }
}
