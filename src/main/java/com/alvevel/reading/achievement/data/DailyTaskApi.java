/*
 * Fetches a user's daily sign-in task and hands its text and route to a callback.
 */
package com.alvevel.reading.achievement.data;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyTaskApi {

    public interface DailyTaskCallback {
        void onSuccess(String text, String url);

        void onFailure(String error);
    }

    /**
     * On success with ent present, onSuccess gets ent's text and route, each an empty string if
     * missing. A success without ent calls nothing. A failure passes the server message to
     * onFailure. A null callback is skipped on both paths.
     */
    public static void fetchDailyTask(long uid, final DailyTaskCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("uid", uid);
        } catch (JSONException ignore) {
        }

        ApiHelper.sendRequest("/base/growthsystem/sign/dailytask/get", params, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    final JSONObject ent = task.result.data.optJSONObject("ent");
                    if (ent == null) {
                        return;
                    }
                    final String text = ent.optString("text");
                    String url = ent.optString("route");
                    if (callback != null) {
                        callback.onSuccess(text, url);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(task.result.errMsg());
                    }
                }
            }
        });
    }
}
