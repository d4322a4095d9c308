/*
 * Keeps an in-memory cache of user profiles keyed by id, backed by a JSON file in the data
 * directory and filled on demand from the server. A lookup that misses returns an id-only
 * placeholder and starts a profile request, and the reply is merged in and marked for saving.
 * Every change goes through scheduleSave, which folds any number of changes into one posted
 * handler run that writes the file and then notifies listeners. Only ids in savedIds are written:
 * those loaded from the file or returned by a request. Entries added with addMember or
 * updateMember stay in memory unless a request later returns them.
 */
package cn.weldalor.chat;

import android.os.Handler;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.module.account.AccountManagerImpl;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.PathManager;
import cn.cydevex.util.file.StreamFiles;
import cn.weldalor.net.TaskFactory;

public class MemberInfoManager {

    /**
     * Volatile so the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile MemberInfoManager instance = null;

    private final HashMap<Long, UserInfo> members = new HashMap<>();

    /**
     * Ids with a profile request in flight; a second lookup for the same id does not send another
     * request until the reply arrives.
     */
    private final HashSet<Long> requestingIds = new HashSet<>();

    /**
     * Ids whose profiles saveToFile writes; other cached entries live only in memory.
     */
    private final HashSet<Long> savedIds = new HashSet<>();

    private final CopyOnWriteArrayList<MemberChangeListener> listeners =
            new CopyOnWriteArrayList<>();

    /**
     * True from posting a save until that save has run; changes made in that window are written by
     * the same save.
     */
    private boolean pendingSave;

    /**
     * Reads the stored profiles synchronously, so building the manager does file I/O.
     */
    public MemberInfoManager() {
        loadFromFile();
    }

    public static MemberInfoManager getInstance() {
        if (null == instance) {
            synchronized (MemberInfoManager.class) {
                if (null == instance) {
                    instance = new MemberInfoManager();
                }
            }
        }

        return instance;
    }

    /**
     * A missing or unreadable file (null result) or a missing "members" array leaves the cache
     * empty, and array entries that are not objects are skipped. Loaded ids go into savedIds so
     * the next save writes them again.
     */
    private void loadFromFile() {
        File file = new File(getFilePath());
        JSONObject obj = StreamFiles.readJson(file, "");
        if (null == obj) {
            return;
        }

        JSONArray arr = obj.optJSONArray("members");
        if (null == arr) {
            return;
        }

        for (int i = 0; i < arr.length(); ++i) {
            JSONObject itemJson = arr.optJSONObject(i);
            if (null != itemJson) {
                UserInfo info = new UserInfo().fromJson(itemJson);
                members.put(info.getId(), info);
                savedIds.add(info.getId());
            }
        }
    }

    /**
     * A JSONException is only logged; the file is still written with whatever entries were added
     * before it.
     */
    private void saveToFile() {
        JSONObject obj = new JSONObject();
        JSONArray arr = new JSONArray();
        try {
            for (UserInfo info : members.values()) {
                if (savedIds.contains(info.getId())) {
                    arr.put(info.toJson());
                }
            }

            obj.put("members", arr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StreamFiles.writeJson(obj, new File(getFilePath()), "");
    }

    private String getFilePath() {
        return PathManager.getInstance().getDataDir() + "MemberInfoManager.dat";
    }

    /**
     * Never returns null. On a miss the placeholder holds only the id and is not put in the cache,
     * so the real profile is seen only on a later call after the request's merge has notified
     * listeners.
     */
    public UserInfo getMember(long id) {
        UserInfo info = members.get(id);
        if (null == info) {
            info = new UserInfo(id);
            requestMember(info.getId());
        }

        return info;
    }

    /**
     * The first entry for an id is kept; a later member with the same id neither replaces nor
     * updates it.
     */
    public void addMember(UserInfo member) {
        if (!members.containsKey(member.getId())) {
            members.put(member.getId(), member);
            scheduleSave();
        }
    }

    public UserInfo getCurrentMember() {
        // the current account's own entry; until the server answers, it has the account's category
        UserInfo info = members.get(
                AccountManagerImpl.getCurrent().getId());
        if (null == info) {
            info = new UserInfo(AccountManagerImpl.getCurrent().getId(), "", "", "", isTeacherIdentity() ? 2 : 1);
            members.put(info.getId(), info);
        }

        // An empty avatar is read as "profile not fetched yet", so a request is started on each
        // call until one fills it; requestingIds keeps that to one request at a time.
        if (TextUtils.isEmpty(info.getAvatar())) {
            requestMember(info.getId());
        }

        return info;
    }

    private boolean isTeacherIdentity() {
        return
                AccountManagerImpl.getCurrent().getCategory() == 2;
    }

    /**
     * Id 0 is never requested, and HashSet.add returns false when a request for this id is already
     * pending.
     */
    private void requestMember(final long userId) {
        if (0L == userId) {
            return;
        }

        if (!requestingIds.add(userId)) {
            return;
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TaskFactory.getInstance().createTask("/profile/stu/other", obj,
                new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask httpTask) {
                        // Cleared before the success check so that a failed request can be retried
                        // by the next lookup.
                        requestingIds.remove(userId);

                        if (httpTask.result.success) {
                            JSONObject memJson = httpTask.result.data.optJSONObject("user_info");
                            if (null != memJson) {
                                UserInfo info = new UserInfo().fromJson(memJson);
                                mergeMember(info, true);
                            }
                        }
                    }
                });
    }

    public void updateMember(UserInfo userInfo) {
        mergeMember(userInfo, false);
    }

    /**
     * With request true the id joins savedIds first, so the profile is persisted. An existing
     * entry is updated in place with copyFrom, so objects callers already hold (such as the cached
     * placeholder from getCurrentMember) show the new data; a save is scheduled only if
     * isSameProfile reports a difference. A new id is inserted as given.
     */
    public void mergeMember(UserInfo userInfo, boolean request) {
        if (null == userInfo) {
            return;
        }

        if (request) {
            savedIds.add(userInfo.getId());
        }

        UserInfo old = members.get(userInfo.getId());
        if (null != old) {
            if (!old.isSameProfile(userInfo)) {
                old.copyFrom(userInfo);
                scheduleSave();
            }
        } else {
            members.put(userInfo.getId(), userInfo);
            scheduleSave();
        }
    }

    /**
     * Example: three merges before the looper runs post one runnable, giving one file write and
     * one onChanged call per listener.
     */
    private void scheduleSave() {
        if (pendingSave) {
            return;
        }

        pendingSave = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                saveToFile();
                notifyListeners();
                pendingSave = false;
            }
        });
    }

    /**
     * Built without a Looper argument, so it binds to the Looper of the thread that creates the
     * manager; that thread must have one, and saves and notifications run on it.
     */
    private Handler handler = new Handler();

    /**
     * The copy-on-write list lets a listener add or remove listeners during onChanged without
     * breaking this loop.
     */
    private void notifyListeners() {
        for (MemberChangeListener listener : listeners) {
            listener.onChanged();
        }
    }

    public void addListener(MemberChangeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MemberChangeListener listener) {
        listeners.remove(listener);
    }

    public interface MemberChangeListener {
        void onChanged();
    }
}
