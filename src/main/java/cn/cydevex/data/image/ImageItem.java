package cn.cydevex.data.image;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

import cn.cydevex.data.picture.Picture;
import cn.cydevex.data.picture.PictureManager;

/**
 * One picture of a post, comment or group: a thumbnail and the original. Before upload both are
 * local file paths; after upload (or when read from the server) both are urls. In JSON it is
 * {"tiny": {"url": thumb}, "origin": {"url": origin}}; "uri" is read as well as "url".
 */
public class ImageItem implements Serializable {
    private String thumb;
    private String origin;
    private boolean local;

    /** An empty item (no picture), e.g. the "add" cell of a picture grid. */
    public ImageItem() {
        this("", "", false);
    }

    /** Local when the original is not an http(s) url. */
    public ImageItem(String thumb, String origin) {
        this(thumb, origin, !isRemote(origin));
    }

    public ImageItem(String thumb, String origin, boolean local) {
        this.thumb = thumb == null ? "" : thumb;
        this.origin = origin == null ? "" : origin;
        this.local = local;
    }

    private static boolean isRemote(String path) {
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    private static String readUrl(JSONObject json, String key) {
        JSONObject part = json.optJSONObject(key);
        if (part == null) {
            return "";
        }
        String url = part.optString("url");
        return TextUtils.isEmpty(url) ? part.optString("uri") : url;
    }

    /** Reads the server form into this item and returns it. */
    public ImageItem parse(JSONObject json) {
        if (json != null) {
            thumb = readUrl(json, "tiny");
            origin = readUrl(json, "origin");
            local = false;
        }
        return this;
    }

    public ImageItem fromJson(JSONObject json) {
        return parse(json);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("tiny", new JSONObject().put("url", thumb));
        json.put("origin", new JSONObject().put("url", origin));
        return json;
    }

    public String getThumb() {
        return thumb;
    }

    public String getOrigin() {
        return origin;
    }

    public String getTinyUrl() {
        return thumb;
    }

    public String getOriginUrl() {
        return origin;
    }

    /** The original's url (or path before upload). */
    public String getUrl() {
        return origin;
    }

    /** What a grid shows: the thumbnail, or the original when there is none. */
    public String getPath() {
        return TextUtils.isEmpty(thumb) ? origin : thumb;
    }

    public String getAvatarUrl() {
        return thumb;
    }

    public String getOriginalAvatarUrl() {
        return origin;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isLocalFile() {
        return local;
    }

    /** Whether the original is on the server. */
    public boolean isUploaded() {
        return !local && isRemote(origin);
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(thumb) && TextUtils.isEmpty(origin);
    }

    /** Without an original there is nothing to show full size. */
    public boolean isInvalid() {
        return TextUtils.isEmpty(origin);
    }

    public Picture getThumbnail(Context context) {
        return PictureManager.getInstance().getPicture(context, PictureManager.Type.kOrdinaryUri, getPath());
    }

    public Picture toPicture(Context context) {
        return PictureManager.getInstance().getPicture(context, PictureManager.Type.kOrdinaryUri, origin);
    }
}
