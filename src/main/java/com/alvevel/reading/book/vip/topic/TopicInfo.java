/*
 * Holds one topic's display data, filled from a server JSON object by parse and read through
 * getters. Both list requests in this package build instances of it, and it is Serializable.
 */
package com.alvevel.reading.book.vip.topic;

import java.io.Serializable;

import org.json.JSONObject;

public class TopicInfo implements Serializable {
    private long topicId;
    private String bigName, series, picUrl;
    private String desc;
    private int bookCount;

    //官方原始图所需数据
    private String officialPic;
    private String officialRoute;

    /**
     * A null object leaves every field as it was. Otherwise all fields are overwritten, and keys
     * missing from the object become "" for strings and 0 for numbers through the opt getters.
     */
    public void parse(JSONObject object) {
        if (null == object) {
            return;
        }

        picUrl = object.optString("picv2");
        series = object.optString("serie");
        bookCount = object.optInt("bookcn");
        topicId = object.optLong("topicid");
        bigName = object.optString("bigname");
        desc = object.optString("desc");

        officialPic = object.optString("officialpic");
        officialRoute = object.optString("officialroute");
    }

    public long getTopicId() {
        return topicId;
    }

    public String getBigName() {
        return bigName;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getSeries() {
        return series;
    }

    public String getOfficialPic() {
        return officialPic;
    }

    public String getOfficialRoute() {
        return officialRoute;
    }
}
