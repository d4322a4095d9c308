/*
 * Holds the icon, tips, name and packet id used to share a shell packet, read from one JSON
 * object; a null object leaves all of them unset.
 */
package com.alvevel.reading.shellpager.model;

import org.json.JSONObject;

public class ShellPaperShareInfo {
    private String icon;
    private String tips;
    private String name;
    private long hbId;

    public void fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        icon = jsonObject.optString("icon");
        tips = jsonObject.optString("tips");
        name = jsonObject.optString("name");
        // The packet id arrives under "hbid" and reads as 0 when absent.
        hbId = jsonObject.optLong("hbid");
    }

    public String getTips() {
        return tips;
    }

    public long getHbId() {
        return hbId;
    }
}
