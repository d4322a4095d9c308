/*
 * Keeps the current user's shell papers in memory, keyed by id, and mirrors them to a per-user
 * JSON file. The singleton loads the file on first use and reloads it after every login state
 * change. updatePaper merges a paper into the map and queues a save plus listener notification on
 * the main looper. getPaper hands out copies, so edits a caller makes reach the store only through
 * updatePaper.
 */
package com.alvevel.reading.shellpager;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LongSparseArray;

import cn.cydevex.module.account.AccountManager;
import cn.cydevex.util.Logger;
import cn.cydevex.util.PathManager;
import cn.cydevex.util.file.StreamFiles;
import cn.obvalia.talk.app.AppComponents;

import com.alvevel.reading.shellpager.model.ShellPaper;

import java.io.File;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShellPaperManager implements AccountManager.LoginStateListener {

    public interface OnChangedListener {
        void onChanged();
    }

    private CopyOnWriteArrayList<OnChangedListener> listeners;
    private LongSparseArray<ShellPaper> papers;
    private Handler handler;
    /**
     * True from the moment a save is posted until it runs, so further updates in between do not
     * post a second one.
     */
    private boolean saveScheduled;

    private ShellPaperManager() {
        listeners = new CopyOnWriteArrayList<>();
        papers = new LongSparseArray<>();

        // Registered in the constructor, so the singleton follows account switches for as long as
        // the process lives.
        AppComponents.getAccountManager().addLoginStateListener(this);

        handler = new Handler(Looper.getMainLooper());

        load();
    }

    private static class Holder {
        /**
         * Created on the first getInstance call, under the JVM's class initialization guarantees.
         */
        private static final ShellPaperManager INSTANCE = new ShellPaperManager();
    }

    public static ShellPaperManager getInstance() {
        return ShellPaperManager.Holder.INSTANCE;
    }

    @Override
    public void onLoginStateChanged() {
        // Cleared before loading so the previous user's papers don't linger when the new user's
        // file is missing or empty.
        papers.clear();
        load();
    }

    private void load() {
        // A null result leaves the map as it was, which is empty after a clear or at construction.
        JSONObject data = StreamFiles.readJson(new File(getFilePath()), "utf-8");
        if (null == data) {
            return;
        }

        JSONArray array = data.optJSONArray("shellpapers");
        if (null == array) {
            return;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            if (null == object) {
                continue;
            }

            ShellPaper paper = new ShellPaper();
            paper.fromJson(object);
            papers.put(paper.getId(), paper);
        }
    }

    private void save() {
        JSONObject data = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < papers.size(); i++) {
                array.put(papers.valueAt(i).toJson());
            }
            data.put("shellpapers", array);
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }

        StreamFiles.writeJson(data, new File(getFilePath()), "utf-8");
    }

    private String getFilePath() {
        return PathManager.getInstance().getDataDir()
                + AppComponents.getAccountManager().getUid()
                + "shellpaper.dat";
    }

    /**
     * Returns a new ShellPaper even for an unknown id, with only the id set; the stored object
     * itself is not handed out.
     */
    public ShellPaper getPaper(long id) {
        ShellPaper paper = new ShellPaper();
        if (papers.get(id) != null) {
            paper.copyFrom(papers.get(id));
        }
        paper.setId(id);
        return paper;
    }

    public void updatePaper(ShellPaper paper) {
        // A known id has its fields copied into the stored object, while a new id stores the
        // passed object itself.
        if (papers.get(paper.getId()) != null) {
            papers.get(paper.getId()).copyFrom(paper);
        }
        else {
            papers.put(paper.getId(), paper);
        }

        scheduleSave();
    }

    // saves once on the main thread and notifies listeners, coalescing repeated updates
    private void scheduleSave() {
        if (saveScheduled) {
            return;
        }
        saveScheduled = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before saving, so an update made during the save or a listener callback
                // schedules another pass.
                saveScheduled = false;
                save();
                for (OnChangedListener l: listeners) {
                    l.onChanged();
                }
            }
        });
    }

    public void addListener(ShellPaperManager.OnChangedListener listener) {
        // Duplicate adds are ignored; the copy-on-write list lets a listener remove itself during
        // onChanged without disturbing the loop.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ShellPaperManager.OnChangedListener listener) {
        listeners.remove(listener);
    }

}
