/*
 * Requests the home-page advert and reports either its url and route or the server's error message
 * through a callback; the HttpTask is returned so the caller keeps a handle on the request.
 */
package com.alvevel.reading.app.home.guide;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONObject;

/**
 * 首页广告获取
 */
public class AdvertLoader {

    public interface AdvertCallback {
        void onAdvert(String url, String route);
        void onError(String errMsg);
    }

    public static HttpTask fetchAdvert(final AdvertCallback callback) {
        JSONObject jsonObject = new JSONObject();

        return ApiHelper.sendRequest(
                "/ugc/picturebook/advert/get/v2", jsonObject, new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        if (task.result.success) {
                            JSONObject entity = task.result.data.optJSONObject("ent");
                            // A successful response without an ent object or a route key calls
                            // neither callback method. A missing url arrives as an empty string.
                            if (entity != null && entity.has("route")) {
                                if (callback != null) {
                                    callback.onAdvert(entity.optString("url"), entity.optString("route"));
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onError(task.result.getErrorMessage());
                            }
                        }
                    }
                });
    }
}
