/*
 * Holds a user's level data parsed from JSON, exposing the level, the title and the tiny and
 * origin strings.
 */
package com.alvevel.reading.achievement.data;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 用户等级
 *
 */
public class UserLevel implements Serializable {
    private int level;
    private String name;
    private String title;
    private int number;
    private String tiny;
    private String origin;

    public void parseJson(JSONObject jsonObject) {
        // A null object leaves the fields unchanged; each absent key sets its field to 0 or an
        // empty string.
        if (jsonObject == null) {
            return;
        }
        level = jsonObject.optInt("level");
        name = jsonObject.optString("name");
        title = jsonObject.optString("title");
        number = jsonObject.optInt("number");
        tiny = jsonObject.optString("tiny");
        origin = jsonObject.optString("origin");
    }

    public int getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public String getTiny() {
        return tiny;
    }

    public String getOrigin() {
        return origin;
    }
}
