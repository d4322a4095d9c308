/*
 * Requests the scholarship entry settings from the server and hands the fields of the reply's
 * "ent" object to an EntryCallback.
 */
package com.alvevel.reading.vip.scholarship;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONObject;

/**
 * 助学金入口数据加载
 */
public class ScholarshipEntryLoader {

    public interface EntryCallback {
        void onEntryLoaded(boolean isShow, int price, String text, String route);
    }

    public static void fetchEntry(final EntryCallback callback) {
        JSONObject requestJson = new JSONObject();
        // The request body is an empty JSON object.
        ApiHelper.sendRequest("/ugc/picturebook/vip/scholarshipentry/get", requestJson, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTaskResult) {
                // The callback runs only when the request succeeds and the reply contains an ent
                // object; a failed request or a missing object produces no call at all.
                if (httpTaskResult.result.success) {
                    JSONObject taskResult = httpTaskResult.result.json;
                    JSONObject entryObject = taskResult.optJSONObject("ent");
                    if (entryObject != null) {
                        // Missing fields arrive as defaults: false, 0 and empty strings.
                        boolean isShow = entryObject.optBoolean("isshow");
                        // The server's money field is passed on as price.
                        int price = entryObject.optInt("money");
                        String text = entryObject.optString("text");
                        String route = entryObject.optString("route");
                        if (callback != null) {
                            callback.onEntryLoaded(isShow, price, text, route);
                        }
                    }
                }
            }
        });
    }
}
