/*
 * Submits a user report to the server and maps the result to a callback.
 */
package com.alvevel.reading.util.report.model;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportApi {
    public interface ReportCallback {
        void onSuccess();
        void onFail(String reason);
    }

    /**
     * Parameters go to different keys: option is sent as "reason" and text as "rcontent"; under
     * org.json put rules a null string removes its key, so it is left out. On success onSuccess
     * runs; otherwise onFail gets the result's reason text. Both are skipped when callback is
     * null.
     */
    public static void submit(int type, String option, String text,
                              long beReportid,
                              long buzzId,
                              String statement,
                              final ReportCallback callback) {
        JSONObject object = new JSONObject();
        try {
            object.put("rtype", type);
            object.put("rcontent", text);
            object.put("reason", option);
            object.put("bereportedid", beReportid);
            object.put("bussid", buzzId);
            object.put("statement", statement);
        } catch (JSONException ignored) {
        }
        ApiHelper.sendRequest("/base/report/msg/add", object, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.succeeded) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFail(httpTask.result.getReason());
                    }
                }
            }
        });
    }
}
