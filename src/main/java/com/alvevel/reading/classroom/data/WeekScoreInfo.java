package com.alvevel.reading.classroom.data;

import org.json.JSONObject;

/**
 * The "scoreinfo" object of the class weekly ranking: the current user's flowers of today and in
 * total.
 */
public class WeekScoreInfo {
    private long userId;
    private long todayScore;
    private long totalScore;

    /**
     * A null object leaves the fields unchanged; missing keys read as 0.
     */
    public void parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        userId = jsonObject.optLong("uid");
        todayScore = jsonObject.optLong("todayscore");
        totalScore = jsonObject.optLong("totalscore");
    }

    public long getUserId() {
        return userId;
    }

    public long getTodayScore() {
        return todayScore;
    }

    public long getTotalScore() {
        return totalScore;
    }
}
