/*
 * Wraps two talent-show server calls, each of which reports back through a small callback
 * interface. joinProduct sends the user and product ids. checkJoinStatus asks whether the current
 * user has joined and gets back the join end time. Both send their request through ApiHelper and
 * pick a callback from the task result. Any callback argument may be null, and in that case the
 * result is ignored.
 */
package com.alvevel.reading.talentshow.rank;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class TalentShowApi {

    public interface JoinCallback {
        void onJoined();
        void onJoinFailed();
    }

    public static void joinProduct(long uid, long productId, final JoinCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", uid);
            jsonObject.put("productid", productId);
        } catch (JSONException e) {
            // If building the request body fails, no request is sent and neither callback method
            // is called, so a caller waiting on the callback gets no answer.
            return;
        }
        ApiHelper.sendRequest("/ugc/picturebook/product/show/uid/join", jsonObject, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // Success and failure both go only by task.result.success; no response data is
                // read.
                if (task.result.success) {
                    if (callback != null) {
                        callback.onJoined();
                    }
                } else {
                    if (callback != null) {
                        callback.onJoinFailed();
                    }
                }
            }
        });
    }

    public interface JoinStatusCallback {
        void onNotJoined(long joinEndTime);
        void onAlreadyJoined();
    }

    public static void checkJoinStatus(final JoinStatusCallback joinStatusCallback) {
        ApiHelper.sendRequest("/ugc/picturebook/product/show/isjoin", new JSONObject(), new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // A failed request, or a success without an "ent" object, calls neither callback
                // method.
                if (task.result.success) {
                    JSONObject result = task.result.data.optJSONObject("ent");
                    if (result != null) {
                        // Missing fields fall back to the optX defaults, so a missing status reads
                        // as false and is reported as not joined.
                        boolean status = result.optBoolean("status");
                        long endTime = result.optLong("endtime");
                        if (status) {
                            if (joinStatusCallback != null) {
                                joinStatusCallback.onAlreadyJoined();
                            }
                        } else {
                            if (joinStatusCallback != null) {
                                // The server's endtime is in seconds and the callback gets
                                // milliseconds: 100 becomes 100000.
                                joinStatusCallback.onNotJoined(endTime * 1000);
                            }
                        }
                    }
                }
            }
        });
    }
}
