/*
 * Holds the score of one word, or of a whole sentence when used as a total, with its text, score,
 * rank and start and end times, all filled from server JSON by fromJson.
 */
package com.alvevel.reading.product.picturebook;

import org.json.JSONObject;

/**
 * 评分
 */
public class WordScore {
    /**
     * 单词内容
     */
    private String content;

    /**
     * 得分
     */
    private int score;

    private int rank;

    /**
     * 开始时间戳
     */
    private int startTime;

    /**
     * 结束时间戳
     */
    private int endTime;

    public String getContent() {
        return content;
    }

    public int getScore() {
        return score;
    }

    public int getRank() {
        return rank;
    }

    /**
     * The stars shown for the score, one per rank step (rank 0 to 3 gives 0 to 3 stars).
     */
    public int getStars() {
        return rank;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    private int index;

    public void fromJson(JSONObject object) {
        content = object.optString("content");
        score = object.optInt("score");
        rank = object.optInt("rank");
        index = object.optInt("index");
        // startts and endts are multiplied by 10, so a startts of 150 becomes 1500; these and the
        // other missing keys read as 0 or empty.
        startTime = object.optInt("startts") * 10;
        endTime = object.optInt("endts") * 10;
    }
}
