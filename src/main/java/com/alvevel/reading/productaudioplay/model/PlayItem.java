/*
 * Holds one playlist entry's playback URL, cover URLs, titles, ids and flags, and converts it to
 * and from a JSON object; PlaylistPlayer uses this to save and restore its list. Two items are
 * equal when their itemId matches, whatever their other fields hold.
 */
package com.alvevel.reading.productaudioplay.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayItem {
    private String url;
    private String tinyCover;
    private String originCover;
    private String title;
    private String albumTitle;
    private long itemId;
    private boolean collected;
    private int type;
    private long albumId;
    private boolean showLyric;

    public String getUrl() {
        return url;
    }

    public String getTinyCover() {
        return tinyCover;
    }

    public String getOriginCover() {
        return originCover;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCollected() {
        return collected;
    }

    public long getItemId() {
        return itemId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public int getType() {
        return type;
    }

    public boolean isShowLyric() {
        return showLyric;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setTinyCover(String tinyCover) {
        this.tinyCover = tinyCover;
    }

    public void setOriginCover(String originCover) {
        this.originCover = originCover;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAlbumTitle(String title) {
        this.albumTitle = title;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public void setCollected(boolean collected) {
        this.collected = collected;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAlbumId(long id) {
        this.albumId = id;
    }

    public void setShowLyric(boolean value) {
        this.showLyric = value;
    }

    /**
     * Parsing an empty object sets the strings to empty strings, the numbers to zero and the flags
     * to false, so a fresh item's string getters return empty strings rather than null.
     */
    public PlayItem() {
        parseJson(new JSONObject());
    }

    /**
     * Writes every field except albumId. If put throws a JSONException, the object filled so far
     * is returned.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("url", url);
            object.put("tinycover", tinyCover);
            object.put("origincover", originCover);
            object.put("title", title);
            object.put("albumtitle", albumTitle);
            object.put("", itemId);
            object.put("iscollect", collected);
            object.put("type", type);
            object.put("isshowlyric", showLyric);
        } catch (JSONException e) {
        }
        return object;
    }

    /**
     * Reads back the keys toJson writes. albumId is not read, so it keeps its previous value.
     */
    public void parseJson(JSONObject object) {
        url = object.optString("url");
        tinyCover = object.optString("tinycover");
        originCover = object.optString("origincover");
        title = object.optString("title");
        albumTitle = object.optString("albumtitle");
        itemId = object.optLong("");
        collected = object.optBoolean("iscollect");
        type = object.optInt("type");
        showLyric = object.optBoolean("isshowlyric");
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (null == o) {
            return false;
        }

        if (o instanceof PlayItem) {
            return ((PlayItem)o).itemId == this.itemId;
        }

        return false;
    }


    /**
     * Matches equals, which compares only itemId. The int cast keeps the low 32 bits, so an itemId
     * of 4294967297 hashes to 1.
     */
    @Override
    public int hashCode() {
        return (int)itemId;
    }
}
