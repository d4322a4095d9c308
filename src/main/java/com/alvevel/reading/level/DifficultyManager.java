/*
 * Singleton that holds the list of difficulty levels, created on the first getInstance call. The
 * list is loaded from the file that the ResourceManager provides, with the bundled difficulty.json
 * asset as the fallback. It is reloaded from that file whenever a kDifficulty resource is reported
 * as loaded. getDifficulties returns the live list, which a reload clears and refills in place.
 */
package com.alvevel.reading.level;

import cn.cydevex.util.file.StreamFiles;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ResourceManager;

import com.alvevel.reading.level.model.DifficultyInfo;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

public class DifficultyManager implements ResourceManager.ResourceListener {
    private ArrayList<DifficultyInfo> difficulties = new ArrayList<>();

    private DifficultyManager() {
        // The asset is used only when there is no cache file or it does not parse; an unreadable
        // asset leaves the list empty.
        if (!loadFromCache()) {
            JSONArray difficultyJson = StreamFiles.readJsonArrayFromAssets(TalkApplication.getInstance().getAssets(),
                    "difficulty.json", "UTF-8");
            if (null != difficultyJson) {
                parseDifficulties(difficultyJson);
            }
        }
        // The listener is added after the first load, so a reload only happens for later resource
        // events.
        AppComponents.getResourceManager().addListener(this);
    }

    public static DifficultyManager getInstance() {
        return SingletonHolder.instance;
    }

    public void reset() {
    }

    public ArrayList<DifficultyInfo> getDifficulties() {
        // Returns the same list object every time; callers see later reloads and must not change
        // it.
        return difficulties;
    }

    private boolean loadFromCache() {
        File file = AppComponents.getResourceManager().getDifficultyFile();
        if (null == file) {
            return false;
        } else {
            JSONArray difficultyJson = StreamFiles.readJsonArrayFromFile(file, "UTF-8");
            if (null == difficultyJson) {
                // A file that does not parse is deleted and false is returned, so the constructor
                // falls back to the asset and the current list stays untouched.
                file.delete();
                return false;
            } else {
                parseDifficulties(difficultyJson);
                return true;
            }
        }
    }

    private void parseDifficulties(JSONArray difficulties) {
        // The list is cleared first so that a reload replaces the old entries.
        this.difficulties.clear();
        for (int i = 0; i < difficulties.length(); i++) {
            DifficultyInfo info = new DifficultyInfo();
            info.parse(difficulties.optJSONObject(i));
            this.difficulties.add(info);
        }
    }

    @Override
    public void onResourceLoaded(ResourceManager.ResourceType type) {
        if (type == ResourceManager.ResourceType.kDifficulty) {
            // A reload that fails keeps the previous list, since nothing is cleared before a
            // successful read.
            loadFromCache();
        }
    }

    /**
     * The JVM initializes this holder class once, on first access, which makes creating the
     * instance lazy and thread-safe.
     */
    private static class SingletonHolder {
        private static final DifficultyManager instance = new DifficultyManager();
    }
}
