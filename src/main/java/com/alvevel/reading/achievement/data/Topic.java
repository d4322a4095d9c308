package com.alvevel.reading.achievement.data;

import org.json.JSONObject;

/**
 * API: 获取兑换列表的返回主题类
 */
public class Topic {
    private long topicId;
    private String cover;
    private String name;
    private String icon;
    private int tag;

    private int commodityCn;

    private int sellCn;

    private String hexRgb;

    /**
     * A null object leaves every field unchanged. Missing keys become 0 or an empty string.
     */
    public void parseJson(JSONObject jsonCourse) {
        if (jsonCourse == null) {
            return;
        }
        topicId = jsonCourse.optLong("topicid");
        cover = jsonCourse.optString("cover");
        name = jsonCourse.optString("name");
        icon = jsonCourse.optString("icon");
        tag = jsonCourse.optInt("tag");
        commodityCn = jsonCourse.optInt("commoditycn");
        sellCn = jsonCourse.optInt("sellcn");
        hexRgb = jsonCourse.optString("hexrbg");
    }

    public long getTopicId() {
        return topicId;
    }

    public String getName() {
        return name;
    }

    public int getCommodityCn() {
        return commodityCn;
    }

    public int getSellCn() {
        return sellCn;
    }
}
