/*
 * Holds one audio track's lyric record read from a JSON object by parseJson, and returns its lyric
 * text, or an empty string when no lyric was read.
 */
package com.alvevel.reading.productaudioplay.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class AudioLyricInfo {
    public long audioType;
    public long audioId;
    public String lyric;

    public void parseJson(JSONObject object) {
        if (object == null) {
            return;
        }

        audioId = object.optLong("audioid");
        audioType = object.optLong("audiotype");
        lyric = object.optString("lyric");
    }


    public String getLyricText() {
        // Guards both a lyric never parsed (null) and one that is missing from the JSON (optString
        // gives an empty string).
        if (TextUtils.isEmpty(lyric)) {
            return "";
        }
        return lyric.replaceAll("","").replaceAll("","");
    }
}
