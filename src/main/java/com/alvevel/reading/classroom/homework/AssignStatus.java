/*
 * Holds a homework assignment state read from JSON. isAssigned and isFinished test the numeric
 * status against 1 and 2, and a HomeworkInfo can be attached separately through setHomework.
 */
package com.alvevel.reading.classroom.homework;

import org.json.JSONObject;

public class AssignStatus {
    private long bussId;
    private int status;
    private HomeworkInfo homework;

    /**
     * A null object returns null; otherwise the same instance is returned, so callers can
     * null-check or chain the result.
     */
    public AssignStatus parse(JSONObject dataExt) {
        if (null == dataExt) {
            return null;
        }

        bussId = dataExt.optLong("bussid");
        status = dataExt.optInt("status");

        return this;
    }

    public long getBussId() {
        return bussId;
    }

    public boolean isAssigned() {
        return status == 1;
    }

    public boolean isFinished() {
        return status == 2;
    }

    public HomeworkInfo getHomework() {
        return homework;
    }

    public void setHomework(HomeworkInfo homework) {
        this.homework = homework;
    }
}
