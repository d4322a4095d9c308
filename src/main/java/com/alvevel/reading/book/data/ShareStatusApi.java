/*
 * Asks the server for the share-page status at a location and passes the status and url to the
 * callback. Nothing is reported when the callback is null, the request fails, or the reply has no
 * ent object.
 */
package com.alvevel.reading.book.data;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareStatusApi {
    /**
     * 获取分享状态
     */
    public static void fetchShareStatus(int location, final ShareStatusCallback callback) {
        JSONObject params = new JSONObject();
        try {
            // A JSONException here is ignored, and the request is sent regardless.
            params.put("location", location);
        } catch (JSONException e) {
        }

        ApiHelper.sendRequest("/ugc/picturebook/sharepage/curriculum/status/get", params, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (null == callback || !task.response.success) {
                    return;
                }

                JSONObject ent = task.response.data.optJSONObject("ent");
                if (null == ent) {
                    return;
                }

                // A missing status reads as 0 and a missing url as an empty string.
                int status = ent.optInt("status", 0);
                String url = ent.optString("url");

                callback.onShareStatus(status, url);
            }
        });
    }

    public interface ShareStatusCallback {
        void onShareStatus(int status, String url);
    }
}
