/*
 * Holds one difficulty entry read from JSON; parse fills it, and getters expose difficulty, name,
 * color and count.
 */
package com.alvevel.reading.level.model;

import java.io.Serializable;

import org.json.JSONObject;

public class DifficultyInfo implements Serializable {
    // 难度
    private int difficulty;
    // 层级
    private int level;
    // 数量
    private int count;
    // 名字
    private String name;
    // 颜色
    private String color;

    public void parse(JSONObject jsonObject) {
        // A null object leaves every field as it was.
        if (null == jsonObject) {
            return;
        }
        // Missing keys reset fields to the org.json defaults, 0 for the ints, rather than keeping
        // earlier values.
        this.difficulty = jsonObject.optInt("difficulty");
        this.level = jsonObject.optInt("level");
        this.name = jsonObject.optString("name");
        this.color = jsonObject.optString("color");
        this.count = jsonObject.optInt("count");
    }

    public int getDifficulty() {
        return difficulty;
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public int getCount() {
        return count;
    }
}
