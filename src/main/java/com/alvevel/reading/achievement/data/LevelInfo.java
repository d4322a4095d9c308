/*
 * Holds level figures parsed from JSON; only total and delta are exposed, and delta can be
 * overwritten.
 */
package com.alvevel.reading.achievement.data;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 等级信息
 *
 */
public class LevelInfo implements Serializable {
    private long total;
    private long delta;
    private int level;
    private long upgrade;
    private long today;

    public void parseJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        // A null object leaves every field unchanged, while an absent key resets its field to 0.
        total = jsonObject.optLong("total");
        delta = jsonObject.optLong("delta");
        level = jsonObject.optInt("level");
        upgrade = jsonObject.optLong("upgrade");
        today = jsonObject.optLong("today");
    }

    public long getTotal() {
        return total;
    }

    public long getDelta() {
        return delta;
    }

    public void setDelta(long delta) {
        this.delta = delta;
    }

    // 判断对象相等时是否相等
    @Override
    public boolean equals(Object o) {
        // Only total is compared, so objects with equal totals but different levels or deltas are
        // equal.
        if(o instanceof LevelInfo){
            return ((LevelInfo) o).total == total;
        }
        return false;
    }
}
