/*
 * Keeps per-id notice flags in two sparse tables and persists them as JSON in a data file. The
 * constructor loads the file at once. shouldShowOnce and markShown read and update the invite
 * table in memory only. Nothing is written back until save() is called, which rewrites both tables
 * whole.
 */
package com.alvevel.reading.classroom.homework;

import android.support.v4.util.LongSparseArray;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.util.PathManager;
import cn.cydevex.util.file.StreamFiles;

public class HomeworkNoticeCache {

    /**
     * Maps an id to a long value, read from and written to the "assign_notice" array.
     */
    private LongSparseArray<Long> assignNotices = new LongSparseArray<>();
    /**
     * Maps an id to -1 after its first shouldShowOnce call, or to 1 after markShown. Stored in the
     * "invite_notice" array.
     */
    private LongSparseArray<Integer> inviteNotices = new LongSparseArray<>();

    public HomeworkNoticeCache() {
        super();
        load();
    }

    // True the first time a bussId is seen (it is then recorded as -1); afterwards false until markShown() stores 1.
    public boolean shouldShowOnce(long bussId) {
        // Example for id 7: the first call returns true; the second returns false; after
        // markShown(7), every later call returns true.
        if (inviteNotices.get(bussId) == null) {
            inviteNotices.put(bussId, -1);
            return true;
        } else {
            // The null case was handled above, so unboxing the stored Integer cannot throw here.
            int noShow = inviteNotices.get(bussId);
            if (noShow == -1) {
                return false;
            } else {
                return true;
            }
        }
    }

    public void markShown(long bussId) {
        inviteNotices.put(bussId, 1);
    }

    private String getFilePath() {
        return PathManager.instance().getDataDir() + "homeworkdlg.dat";
    }

    private void load() {
        // Both tables are emptied first, so a missing or unreadable file leaves them empty.
        assignNotices.clear();
        inviteNotices.clear();
        JSONObject jsonObject = StreamFiles.readJson(new File(getFilePath()), "UTF-8");
        if (jsonObject == null) {
            return;
        }
        try {
            // getJSONArray throws when "assign_notice" is absent, and the catch below then ends
            // loading.
            JSONArray jsonArray = jsonObject.getJSONArray("assign_notice");
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonNotice = jsonArray.optJSONObject(i);
                if (jsonNotice != null) {
                    assignNotices.put(jsonNotice.optLong("id"), jsonNotice.optLong("value"));
                }
            }

            jsonArray = jsonObject.optJSONArray("invite_notice");
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonNotice = jsonArray.optJSONObject(i);
                if (jsonNotice != null) {
                    inviteNotices.put(jsonNotice.optLong("id"), jsonNotice.optInt("value"));
                }
            }
        } catch (JSONException e) {
        }
    }

    public void save() {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // Each entry is written as an object with "id" and "value", the same shape load reads
            // back.
            for (int i = 0; i < assignNotices.size(); ++i) {
                JSONObject jsonNotice = new JSONObject();
                jsonNotice.put("id", assignNotices.keyAt(i));
                jsonNotice.put("value", assignNotices.valueAt(i));
                jsonArray.put(jsonNotice);
            }
            jsonObject.put("assign_notice", jsonArray);

            jsonArray = new JSONArray();
            for (int i = 0; i < inviteNotices.size(); ++i) {
                JSONObject jsonNotice = new JSONObject();
                jsonNotice.put("id", inviteNotices.keyAt(i));
                jsonNotice.put("value", inviteNotices.valueAt(i));
                jsonArray.put(jsonNotice);
            }
            jsonObject.put("invite_notice", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The file is written even if building the JSON failed partway, and then holds whatever
        // was added before the failure.
        StreamFiles.writeJson(jsonObject, new File(getFilePath()), "UTF-8");
    }
}
