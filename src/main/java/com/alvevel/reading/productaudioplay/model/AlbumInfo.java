/*
 * Holds one album parsed from the server's JSON and writes it back out under the same keys. One
 * shared fallback instance, built when the class loads with id -10000, album type -1 and a
 * localized title, is returned by getInstance and withCount. AudioPlayList uses it when an entry's
 * album id has no match. withCount changes the count on that one shared object, so every holder of
 * it sees the latest value.
 */
package com.alvevel.reading.productaudioplay.model;

import com.alvevel.reading.R;

import java.io.Serializable;

import cn.obvalia.talk.app.TalkApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumInfo implements Serializable {

    private long albumId;
    private String title;
    private int albumType;
    private CoverInfo cover;
    private int count;
    private boolean vip;

    private static final AlbumInfo PLACEHOLDER = new AlbumInfo();

    static {
        // Runs when the class loads, so TalkApplication.getInstance() must already return the
        // running application the first time AlbumInfo is touched.
        PLACEHOLDER.albumId = -10000;
        PLACEHOLDER.title = TalkApplication.getInstance().getString(R.string.play_list);
        PLACEHOLDER.albumType = -1;
    }

    static AlbumInfo withCount(int count) {
        PLACEHOLDER.count = count;
        return PLACEHOLDER;
    }

    public static AlbumInfo getInstance() {
        return PLACEHOLDER;
    }

    public void parse(JSONObject jsonObject) {
        // A null object leaves every field as it was; missing keys fall back to 0, an empty
        // string, or false for isvip.
        if (jsonObject == null) {
            return;
        }
        albumId = jsonObject.optLong("albumid");
        title = jsonObject.optString("title");
        albumType = jsonObject.optInt("albumtype");
        cover = new CoverInfo();
        cover.parseJson(jsonObject.optJSONObject("cover"));
        count = jsonObject.optInt("count");
        vip = jsonObject.optBoolean("isvip", false);
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getTitle() {
        return title;
    }

    public int getAlbumType() {
        return albumType;
    }

    public CoverInfo getCover() {
        return cover;
    }

    public int getCount() {
        return count;
    }

    public boolean isVip() {
        return vip;
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("albumid", albumId);
            result.put("title", title);
            result.put("albumtype", albumType);
            result.put("cover", cover);
            result.put("count", count);
            result.put("isvip", vip);
        } catch (JSONException e) {

        }
        return result;
    }
}
