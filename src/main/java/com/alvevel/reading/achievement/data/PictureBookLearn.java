/*
 * Fetches the picture book learning statistics for an owner id and hands them to a callback,
 * together with the user's profile and VIP status from the same response. The statistics come from
 * data.ent.info, and the profile and VIP status come from data.ext.user and data.ext.vipinfo. A
 * failed request passes the server's error message to onFailure.
 */
package com.alvevel.reading.achievement.data;

import org.json.JSONObject;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import com.alvevel.reading.vip.model.VipStatus;

/**
 * 绘本学习统计
 *
 */
public class PictureBookLearn {
    public interface LearnStatisticsCallback {
        void onSuccess(LearnStatistics learnStatistics, VipStatus vipStatus, UserInfo userInfo);
        void onFailure(String tips);
    }

    public static void loadLearnStatistics(long owner, final LearnStatisticsCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("owner", owner);
        } catch (Exception e) {
            // If putting the owner fails, nothing is sent and no callback method runs.
            return;
        }
        ApiHelper.sendRequest("/ugc/picturebook/user/learn/get", json,
                new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        // With a null callback the response is ignored entirely.
                        if(callback != null) {
                            if (task.result.success) {
                                JSONObject ent = task.result.data.optJSONObject("ent");
                                // Objects are created before the keys are checked, so onSuccess
                                // always gets non-null arguments, left at their defaults for any
                                // missing part.
                                LearnStatistics learnStatistics = new LearnStatistics();
                                if (ent != null) {
                                    JSONObject jsonStatistics = ent.optJSONObject("info");
                                    if(jsonStatistics != null){
                                        learnStatistics.parseJson(jsonStatistics);
                                    }
                                }

                                JSONObject ext = task.result.data.optJSONObject("ext");
                                UserInfo userInfo = new UserInfo();
                                VipStatus vipStatus = new VipStatus();
                                if (ext != null) {
                                    JSONObject jsonStatistics = ext.optJSONObject("user");
                                    if(jsonStatistics != null){
                                        userInfo.fromJson(jsonStatistics);
                                    }
                                    jsonStatistics = ext.optJSONObject("vipinfo");
                                    // parse receives whatever optJSONObject returns, which is null
                                    // when vipinfo is absent; without ext, parse is not called at
                                    // all.
                                    vipStatus.parse(jsonStatistics);
                                }
                                callback.onSuccess(learnStatistics, vipStatus, userInfo);
                            } else {
                                callback.onFailure(task.result.getErrorMessage());
                            }
                        }
                    }
                });
    }
}
