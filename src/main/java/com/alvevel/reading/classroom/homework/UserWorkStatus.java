/*
 * Holds one user's progress on a homework, parsed from JSON: user id, a completed value, a status
 * code, an award count and a creation time.
 */
package com.alvevel.reading.classroom.homework;

import org.json.JSONObject;

public class UserWorkStatus {
    private long uid;
    private int completed;
    private int status;
    private int awardCn;
    private long createTime;

    /**
     * A null object leaves every field at zero and still returns this, so callers always get an
     * instance; missing keys also read as zero.
     */
    public UserWorkStatus parse(JSONObject dataExt) {
        if (null == dataExt) {
            return this;
        }

        uid = dataExt.optLong("uid");
        completed = dataExt.optInt("completed");
        status = dataExt.optInt("status");
        awardCn = dataExt.optInt("awardcn");
        createTime = dataExt.optLong("ct", 0);

        return this;
    }

    public long getUid() {
        return uid;
    }

    public int getCompleted() {
        return completed;
    }

    public int getStatus() {
        return status;
    }

    public int getAwardCn() {
        return awardCn;
    }

    public long getCreateTime() {
        return createTime;
    }
}
