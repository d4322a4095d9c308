package cn.cydevex.d.upload;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * A file stored by the upload service: its id and the url it is served from.
 */
public class UploadResult {
    private final String id;
    private final String url;

    public UploadResult(String id, String url) {
        this.id = id;
        this.url = url;
    }

    /** Reads {"id": ..., "url": ...}; a null object gives a result that is not valid. */
    public static UploadResult fromJson(JSONObject json) {
        if (null == json) {
            return new UploadResult("", "");
        }
        return new UploadResult(json.optString("id"), json.optString("url"));
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /** False when the server named no stored file. */
    public boolean isValid() {
        return !TextUtils.isEmpty(id);
    }
}
