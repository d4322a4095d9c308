/*
 * Holds one audio entry's id, title, cover and url, filled from a JSON object by parseJson;
 * getCoverOrEmpty lets callers read a cover without a null check.
 */
package com.alvevel.reading.productaudioplay.model;

import java.io.Serializable;

import org.json.JSONObject;

public class AudioInfo implements Serializable {

    public void parseJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        // Missing keys give 0 for the id and an empty string for title and url, as optLong and
        // optString do.
        audioId = jsonObject.optLong("audioid");
        title = jsonObject.optString("title");
        // A fresh CoverInfo is created even when the "cover" key is absent.
        cover = new CoverInfo();
        cover.parseJson(jsonObject.optJSONObject("cover"));
        url = jsonObject.optString("url");
    }

    public long getAudioId() {
        return audioId;
    }

    /**
     * The empty CoverInfo returned here is not stored, so edits to it are lost while cover is
     * null.
     */
    public CoverInfo getCoverOrEmpty() {
        if (cover == null) {
            return new CoverInfo();
        } else {
            return cover;
        }
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public CoverInfo getCover() {
        return cover;
    }

    public void setCover(CoverInfo cover) {
        this.cover = cover;
    }

    private long audioId;
    private String title;
    private CoverInfo cover;
    private String url;
}
