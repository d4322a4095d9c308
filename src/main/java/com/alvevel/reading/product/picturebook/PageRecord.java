/*
 * Holds one recording of a page as sent by the server, with its record id, audio URL, page id and
 * duration; fromJson uses zero or empty defaults for missing keys.
 */
package com.alvevel.reading.product.picturebook;

import org.json.JSONObject;

/**
 * 录音
 */
class PageRecord {
    public long getRecordId() {
        return recordid;
    }

    /**
     * 音频地址
     */
    public String getUrl() {
        return url;
    }

    /**
     * 对应的页id
     */
    public long getPageId() {
        return pageid;
    }

    /**
     * 时长，毫秒
     */
    public long getDuration() {
        // The stored value is multiplied by 1000, so a duration of 3 returns 3000.
        return duration * 1000;
    }

    /**
     * 录音id
     */
    private long recordid;

    private String url;
    /**
     * 页id
     */
    private long pageid;
    private long duration;

    public void fromJson(JSONObject object) {
        recordid = object.optLong("recordid");
        url = object.optString("url");
        pageid = object.optLong("pageid");
        duration = object.optLong("duration");
    }
}
