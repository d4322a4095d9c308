/*
 * Models one homework parsed from JSON: owner, buss and work ids, creation time, deadline,
 * description, type, finish count, and the topics built from "topicinfos". Missing keys fall back
 * to the org.json defaults of zero or an empty string.
 */
package com.alvevel.reading.classroom.homework;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeworkInfo {

    private long uid;
    private long bussId;
    private long workId;
    private long createTime;
    private long deadline;
    private String desc;
    private int workType;
    private int finishCount;

    /**
     * Returns the live list itself, so changes the caller makes show up in this object.
     */
    public List<HomeworkTopic> getTopics() {
        return topics;
    }

    public int getTopicCount() {
        if (null == topics) {
            return 0;
        }

        return topics.size();
    }

    private List<HomeworkTopic> topics = new ArrayList<>();

    public long getUid() {
        return uid;
    }

    public long getBussId() {
        return bussId;
    }

    public long getWorkId() {
        return workId;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getDeadline() {
        return deadline;
    }

    public String getDesc() {
        return desc;
    }

    public int getFinishCount() {
        return finishCount;
    }

    public void parse(JSONObject jsonObject) {
        uid = jsonObject.optLong("uid");
        bussId = jsonObject.optLong("bussid");
        workId = jsonObject.optLong("workid");
        createTime = jsonObject.optLong("ct");
        deadline = jsonObject.optLong("deadline");
        desc = jsonObject.optString("desc");
        workType = jsonObject.optInt("worktype");
        finishCount = jsonObject.optInt("finishcount");
        JSONArray jsonArray = jsonObject.optJSONArray("topicinfos");
        // The topic list is cleared and rebuilt only when the new data has a non-empty
        // "topicinfos" array. A missing or empty array leaves topics from an earlier parse in
        // place. Null slots are skipped.
        if (jsonArray != null && jsonArray.length() > 0) {
            topics.clear();
            int count = jsonArray.length();
            for (int i = 0; i < count; ++i) {
                JSONObject object = jsonArray.optJSONObject(i);
                if (null != object) {
                    HomeworkTopic topic = new HomeworkTopic();
                    topic.parse(object);
                    topics.add(topic);
                }
            }
        }
    }
}
