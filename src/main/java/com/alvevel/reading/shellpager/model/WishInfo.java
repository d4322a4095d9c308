/*
 * Holds a packet id and its wish text from one JSON object; a null object leaves both unset.
 */
package com.alvevel.reading.shellpager.model;

import org.json.JSONObject;

public class WishInfo {
    private long hbId;
    private String wishText;

    public void fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        hbId = jsonObject.optLong("hbid");
        wishText = jsonObject.optString("wishtext");
    }

    public long getHbId() {
        return hbId;
    }

    public String getWishText() {
        return wishText;
    }
}
