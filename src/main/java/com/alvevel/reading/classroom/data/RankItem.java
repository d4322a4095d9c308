package com.alvevel.reading.classroom.data;

import org.json.JSONObject;

/**
 * One row of a class member ranking (weekly or total): the member, the place and the flowers.
 */
public class RankItem {
    private long userId;
    private int rank;
    private long score;

    /**
     * A null object leaves the fields unchanged; missing keys read as 0.
     */
    public void parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        userId = jsonObject.optLong("uid");
        rank = jsonObject.optInt("rank");
        score = jsonObject.optLong("score");
    }

    public long getUserId() {
        return userId;
    }

    public int getRank() {
        return rank;
    }

    public long getScore() {
        return score;
    }
}
