/*
 * Pages through users' progress on one homework by extending the shared list loader. The request
 * body carries the work id and buss id, and each listed item becomes a UserWorkStatus. The
 * response also supplies the homework details, a user table keyed by user id, and the total and
 * already-granted award counts. clear() replaces the homework with a fresh object and empties the
 * user table before a reload.
 */
package com.alvevel.reading.classroom.homework;

import android.support.v4.util.LongSparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.notify.ApiListLoader;

public class ClassCheckUsers extends ApiListLoader {

    private int totalAward;
    private int alreadyAward;
    private final long bussId;
    private final long workId;
    /**
     * Starts as an empty HomeworkInfo rather than null, so getHomeworkInfo can be used before the
     * first result arrives.
     */
    private HomeworkInfo homeworkInfo = new HomeworkInfo();
    private final LongSparseArray<UserInfo> userMap = new LongSparseArray<>();

    public ClassCheckUsers(long bussId, long workId) {
        super();
        this.bussId = bussId;
        this.workId = workId;
    }

    @Override
    protected void fillQueryBody(JSONObject jsonObject) {
        super.fillQueryBody(jsonObject);
        try {
            jsonObject.put("workid", workId);
            jsonObject.put("bussid", bussId);
        } catch (JSONException e) {
        }
    }

    protected UserWorkStatus parseUserWorkStatus(JSONObject jsonObject) {
        UserWorkStatus userWorkStatus = new UserWorkStatus();
        userWorkStatus.parse(jsonObject);

        return userWorkStatus;
    }

    @Override
    public void clear() {
        super.clear();
        homeworkInfo = new HomeworkInfo();
        userMap.clear();
    }

    @Override
    protected String getPath() {
        return "/ugc/homework/class/check/user/list";
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseUserWorkStatus(jsonObject);
    }

    @Override
    protected void handleQueryResult(JSONObject result) {
        super.handleQueryResult(result);
        JSONObject objHomeworkInfo = result.optJSONObject("workinfo");
        // Parsing into the existing object keeps references already handed out by getHomeworkInfo
        // current. Its topic list is replaced only when the new data has topics.
        homeworkInfo.parse(objHomeworkInfo);

        JSONArray objUsers = result.optJSONArray("users");
        // The null check sits in the loop condition, so a missing "users" array just skips the
        // loop.
        for (int i = 0; objUsers != null && i < objUsers.length(); ++i) {
            JSONObject jsonUser = objUsers.optJSONObject(i);

            UserInfo userInfo = new UserInfo();
            userInfo.fromJson(jsonUser);

            userMap.put(userInfo.getId(), userInfo);
        }

        totalAward = result.optInt("totalaward");
        alreadyAward = result.optInt("alreadyaward");
    }

    /**
     * An unknown id returns a new blank UserInfo instead of null, so callers need no null check.
     */
    public UserInfo getUser(long uid) {
        UserInfo userInfo = userMap.get(uid);
        if (null == userInfo) {
            return new UserInfo();
        }

        return userInfo;
    }

    public HomeworkInfo getHomeworkInfo() {
        return homeworkInfo;
    }

    public int getTotalAward() {
        return totalAward;
    }

    public int getAlreadyAward() {
        return alreadyAward;
    }

    public long getWorkId() {
        return workId;
    }

    public long getBussId() {
        return bussId;
    }
}
