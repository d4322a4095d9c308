/*
 * Pages through the classes the current user belongs to and marks each item as a member. From the
 * same response it collects the newest homework per business id and each assignment status, and
 * links a status to its homework when both share a business id. getStatus looks statuses up, and
 * the award text is taken from the latest response.
 */
package com.alvevel.reading.classroom.data;

import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.notify.ApiListLoader;
import com.alvevel.reading.classroom.homework.AssignStatus;
import com.alvevel.reading.classroom.homework.HomeworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassHaveList extends ApiListLoader {
    /**
     * Keyed by business id. This class never clears these maps, so entries build up across pages
     * and a later entry with the same id replaces the earlier one.
     */
    private final android.support.v4.util.LongSparseArray<AssignStatus> homeworkStatuses = new android.support.v4.util.LongSparseArray<>();
    private final android.support.v4.util.LongSparseArray<HomeworkInfo> newestInfos = new android.support.v4.util.LongSparseArray<>();
    private String awardText;

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseClass(jsonObject);
    }

    protected GroupInfo parseClass(JSONObject jsonObject) {
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.parseDetail(jsonObject);
        groupInfo.setMember(true);
        return groupInfo;
    }

    @Override
    protected void fillParams(JSONObject param) {
        try {
            super.fillParams(param);
            // The owner is the logged-in uid, read again for each request rather than passed to a
            // constructor.
            param.putOpt("owner", AppComponents.getAccountManager().getUid());
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);
        JSONArray jsonArray = jsonObject.optJSONArray("newesthomeworkinfos");
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject infoJson = jsonArray.optJSONObject(i);
            HomeworkInfo homeworkInfo = new HomeworkInfo();
            homeworkInfo.parse(infoJson);
            newestInfos.put(homeworkInfo.getBussId(), homeworkInfo);
        }
        // Homework infos are read before statuses so the lookup below can find the info for a
        // status from the same response or an earlier one.
        JSONArray statusJsons = jsonObject.optJSONArray("homeworkstatuses");
        if (statusJsons != null && statusJsons.length() > 0) {
            int count = statusJsons.length();
            for (int i = 0; i < count; i++) {
                JSONObject statusJson = statusJsons.optJSONObject(i);
                if (statusJson != null) {
                    AssignStatus status = new AssignStatus();
                    status.parse(statusJson);
                    homeworkStatuses.put(status.getBussId(), status);
                    HomeworkInfo homeworkInfo = newestInfos.get(status.getBussId());
                    if (homeworkInfo != null) {
                        status.setHomework(homeworkInfo);
                    }
                }
            }
        }
        // optString returns "" when the key is missing, so after any response getAwardText gives
        // "" rather than null.
        awardText = jsonObject.optString("awardtext");
    }

    public AssignStatus getStatus(long bussId){
        return homeworkStatuses.get(bussId);
    }

    public String getAwardText() {
        return awardText;
    }

    @Override
    protected String getPath() {
        return "/im/class/have/list";
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
