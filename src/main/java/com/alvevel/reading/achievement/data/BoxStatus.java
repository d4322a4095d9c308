/*
 * Asks the server whether the box is open and reports the answer through a callback. The request
 * carries location 2; the response's ent.isopen flag goes to onResult, and a failed request goes
 * to onFailure.
 */
package com.alvevel.reading.achievement.data;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

/**
 * 开宝箱信息获取工具类
 */
public class BoxStatus {
    public interface BoxStatusCallback {
        void onResult(boolean isOpen);
        void onFailure();
    }

    public static void checkBoxOpen(final BoxStatusCallback callback) {
        JSONObject request = new JSONObject();
        try {
            request.put("location", 2);
        } catch (JSONException e) {
        }

        ApiHelper.sendRequest("/base/growthsystem/box/isopen", request, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONObject ent = task.result.data.optJSONObject("ent");
                    // When the data has no ent object, neither callback method runs, so a caller
                    // waiting on the callback gets no answer; a missing isopen key reads as false.
                    if (ent != null) {
                        boolean isOpen = ent.optBoolean("isopen");
                        if (callback != null) {
                            callback.onResult(isOpen);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });
    }
}
