/*
 * Holds experience figures parsed from a JSON object: total, remain and delta, plus a text, action
 * and url. getExp and getShellCount return total and remain under other names, and equals compares
 * the numbers and action only.
 */
package com.alvevel.reading.achievement.data;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 经验
 *
 */
public class ExpInfo implements Serializable {
    private long total;
    private long remain;
    private long delta;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public long getRemain() {
        return remain;
    }

    public void setRemain(long remain) {
        this.remain = remain;
    }

    /** The experience earned in all (the achievement title shows it). */
    public long getExp() {
        return total;
    }

    /** The shells left to spend. */
    public long getShellCount() {
        return remain;
    }

    public long getDelta() {
        return delta;
    }

    public void setDelta(long delta) {
        this.delta = delta;
    }

    public void setAction(int action) {
        this.action = action;
    }

    private String text;
    private int action;
    private String url;

    public String getText() {
        return text;
    }

    public int getAction() {
        return action;
    }

    public String getUrl() {
        return url;
    }

    public void parseJson(JSONObject object) {
        if (object == null) {
            return;
        }

        // total, remain, delta and text keep their current values when the key is absent, so
        // parsing a partial object updates only what it contains; action and url instead fall back
        // to 0 and an empty string.
        total = object.optLong("total", total);
        remain = object.optLong("remain", remain);
        delta = object.optLong("delta", delta);
        text = object.optString("text", text);
        action = object.optInt("action");
        url = object.optString("url");
    }

    // 判断对象相等时是否相等
    @Override
    public boolean equals(Object o) {
        if (null == o) {
            return false;
        }

        if (!(o instanceof ExpInfo)) {
            return false;
        }

        ExpInfo other = (ExpInfo) o;

        // text and url are left out, so two objects that differ only there are equal.
        return total == other.total &&
                remain == other.remain &&
                delta == other.delta &&
                action == other.action;
    }
}
