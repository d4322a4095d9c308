/*
 * Sends a flower award for a class work to the server and reports either success or the server's
 * error message through a callback.
 */
package com.alvevel.reading.achievement.data;

import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

/**
 * 发放小红花工具类
 */
public class FlowerAward {
    public interface FlowerAwardCallback {
        void onSuccess();

        void onFailure(String tip);
    }

    /**
     * 发放小红花
     *
     * @param classId    班级ID
     * @param workId     作品ID
     * @param rewardId   奖励ID
     * @param callback   回调
     */
    public static void awardFlower(long classId, long workId, long rewardId, final FlowerAwardCallback callback) {
        JSONObject param = new JSONObject();
        // If building the parameters throws, the method returns before sending anything and no
        // callback method runs.
        try {
            param.put("bussid", classId); // 业务ID
            param.put("workid", workId); // 作品ID
            param.put("awardid", rewardId); // 奖励ID
        } catch (Exception e) {
            return;
        }

        ApiHelper.sendRequest("/ugc/homework/class/flower/award", param, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // A null callback is allowed: the request is still sent and its result is ignored.
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.getErrorMessage());
                    }
                }
            }
        });
    }
}
