package com.alvevel.reading.productaudioplay.model;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The "cover" object of an album or audio: {"tiny": url, "origin": url}.
 */
public class CoverInfo implements Serializable {

    private String tinyCover = "";
    private String originCover = "";

    /**
     * A null object leaves both URLs empty; missing keys give empty strings.
     */
    public void parseJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        tinyCover = jsonObject.optString("tiny");
        originCover = jsonObject.optString("origin");
    }

    public String getTinyCover() {
        return tinyCover;
    }

    public String getOriginCover() {
        return originCover;
    }

    /**
     * The URL to show: the original picture, or the thumbnail when there is no original.
     */
    public String getUrl() {
        return TextUtils.isEmpty(originCover) ? tinyCover : originCover;
    }

    public String url() {
        return getUrl();
    }
}
