/*
 * Holds one topic item of the exchange list, filled from its JSON by parseJson.
 */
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

    public void parseJson(JSONObject jsonTopic) {
        // A null object leaves the fields unchanged; each absent key sets its field to 0 or an
        // empty string.
        if (jsonTopic == null) {
            return;
        }
        topicId = jsonTopic.optLong("topicid");
        cover = jsonTopic.optString("cover");
        name = jsonTopic.optString("name");
        icon = jsonTopic.optString("icon");
        tag = jsonTopic.optInt("tag");
        commodityCn = jsonTopic.optInt("commoditycn");
        sellCn = jsonTopic.optInt("sellcn");
        hexRgb = jsonTopic.optString("hexrbg");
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
