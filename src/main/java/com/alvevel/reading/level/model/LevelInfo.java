/*
 * Holds a level's number, name and counts parsed from JSON, and maps a level number to a color
 * resource.
 */
package com.alvevel.reading.level.model;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.alvevel.reading.R;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 级别信息
 */
public class LevelInfo implements Serializable {
    // 等级
    private int level;
    // 名称
    private String name;
    // 已读绘本数
    private long readCount;
    // 已发布绘本数
    private long publishCount;
    // 绘本总数
    private int count;

    /**
     * Reads the level from the given object, so that object must not be null.
     */
    public static int getLevelColor(Context context, LevelInfo levelInfo) {
        return getLevelColor(context, levelInfo.getLevel());
    }

    public static int getLevelColor(Context context, int level) {
        // Levels 2 to 7 map to level_1 through level_6, one below the level; any other value, such
        // as 0, 1 or 8, keeps level_0. For example, level 4 gives level_3.
        int colorId = R.color.level_0;
        switch (level) {
            case 2:
                colorId = R.color.level_1;
                break;
            case 3:
                colorId = R.color.level_2;
                break;
            case 4:
                colorId = R.color.level_3;
                break;
            case 5:
                colorId = R.color.level_4;
                break;
            case 6:
                colorId = R.color.level_5;
                break;
            case 7:
                colorId = R.color.level_6;
                break;
        }
        return ContextCompat.getColor(context, colorId);
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public void parse(JSONObject jsonObject) {
        // A null object leaves everything unchanged.
        if (null == jsonObject) {
            return;
        }
        // Each key missing from the JSON keeps the field's current value, so a partial object
        // updates only the fields it carries.
        level = jsonObject.optInt("level", level);
        name = jsonObject.optString("name", name);
        count = jsonObject.optInt("count", count);
        readCount = jsonObject.optLong("readcount", readCount);
        publishCount = jsonObject.optLong("publishcount", publishCount);
    }
}
