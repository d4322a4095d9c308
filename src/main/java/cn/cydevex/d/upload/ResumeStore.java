package cn.cydevex.d.upload;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where an unfinished chunked upload stands, per file path, kept in the preferences file
 * "upload_resume" so an upload can go on after the app restarts.
 */
public class ResumeStore {
    public static class ResumeRecord {
        public long unitId;
        public int blockSize;
        /** The block to send next. */
        public int blockIndex;
        public String filePath;
    }

    private final SharedPreferences prefs;

    public ResumeStore(Context context) {
        prefs = context.getSharedPreferences("upload_resume", Context.MODE_PRIVATE);
    }

    /** Null when nothing is kept for the path or the kept text does not parse. */
    public ResumeRecord load(String filePath) {
        String text = prefs.getString(filePath, null);
        if (null == text) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(text);
            ResumeRecord record = new ResumeRecord();
            record.unitId = json.getLong("unitid");
            record.blockSize = json.getInt("blocksize");
            record.blockIndex = json.getInt("blockindex");
            record.filePath = filePath;
            return record;
        } catch (JSONException e) {
            return null;
        }
    }

    public void save(ResumeRecord record) {
        JSONObject json = new JSONObject();
        try {
            json.put("unitid", record.unitId);
            json.put("blocksize", record.blockSize);
            json.put("blockindex", record.blockIndex);
        } catch (JSONException e) {
            // put only throws for non-finite doubles; these are whole numbers.
            throw new IllegalStateException(e);
        }
        prefs.edit().putString(record.filePath, json.toString()).apply();
    }

    public void remove(String filePath) {
        prefs.edit().remove(filePath).apply();
    }
}
