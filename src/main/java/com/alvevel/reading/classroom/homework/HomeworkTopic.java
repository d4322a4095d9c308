/*
 * Holds one homework topic parsed from JSON: topic id, buss id, parent work id, a status code and
 * a finish count. Status and finish count have setters, so callers can change them locally after
 * parsing. Missing keys read as zero.
 */
package com.alvevel.reading.classroom.homework;

import org.json.JSONObject;

public class HomeworkTopic {
    private long topicId;
    private long topicBussId;
    private long workId;
    private int status;
    private int finishCount;

    public long getTopicId() {
        return topicId;
    }

    public long getTopicBussId() {
        return topicBussId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getFinishCount() {
        return finishCount;
    }

    public void setFinishCount(int finishCount) {
        this.finishCount = finishCount;
    }

    public void parse(JSONObject jsonObject) {
        workId = jsonObject.optLong("workid");
        topicId = jsonObject.optLong("topicid");
        topicBussId = jsonObject.optLong("topicbussid");
        status = jsonObject.optInt("status");
        finishCount = jsonObject.optInt("finishcount");
    }
}
