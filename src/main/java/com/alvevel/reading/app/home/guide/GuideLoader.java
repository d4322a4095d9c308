/*
 * Fetches the new-user guide text for the current account and reports one of two outcomes through
 * a callback: the non-empty guide string, or no guide.
 */
package com.alvevel.reading.app.home.guide;

import android.text.TextUtils;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页新用户引导信息获取
 */
public class GuideLoader {


    public static void loadGuide(final GuideCallback callback) {
        JSONObject jsonObject = new JSONObject();
        // A JSONException here is ignored, so the request is still sent, just without the uid
        // field.
        try {
            jsonObject.put("uid", AppComponents.getAccountManager().getUid());
        } catch (JSONException ignore) {
        }
        ApiHelper.sendRequest(
                "/ugc/curriculum/picturebook/guide/get", jsonObject, new HttpTask.OnTaskFinishListener() {
                    @Override
                    public void onTaskFinish(HttpTask task) {
                        // A failed request, a missing ent object, and an empty or absent guide
                        // field all end in onNoGuide, so the caller has no error path to handle. A
                        // null callback simply drops the result.
                        if (task.result.success) {
                            JSONObject entity = task.result.data.optJSONObject("ent");
                            if (entity != null) {
                                String guide = entity.optString("guide");

                                if (TextUtils.isEmpty(guide)) {
                                    if (callback != null) {
                                        callback.onNoGuide();
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onGuide(guide);
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    callback.onNoGuide();
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onNoGuide();
                            }
                        }
                    }
                });
    }

    /**
     * Exactly one of these methods is called per completed request unless the callback is null.
     */
    public interface GuideCallback {
        void onGuide(String content);
        void onNoGuide();
    }
}
