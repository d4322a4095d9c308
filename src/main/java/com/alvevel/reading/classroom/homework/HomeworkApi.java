/*
 * Static helpers that build small JSON request bodies and send them through ApiHelper to homework
 * endpoints: delete, assignment status, add, per-user finish status and a product's audio info.
 * Only deleteHomework wraps the reply in HomeworkCallback. The others pass the caller's
 * OnTaskFinishListener straight through. getAudioInfo also returns the JsonTask that sendRequest
 * gives back.
 */
package com.alvevel.reading.classroom.homework;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.JsonTask;
import cn.obvalia.talk.common.track.ApiHelper;

public class HomeworkApi {

    /**
     * Reports how deleteHomework ended: onSuccess when the response's success flag is set,
     * otherwise onFailure with the response's error message.
     */
    public interface HomeworkCallback {
        void onSuccess();

        void onFailure(String err);
    }

    public static void deleteHomework(long id, final HomeworkCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("workid", id);
            // The send sits inside the try, so if building the body throws, no request is made and
            // the callback is never called.
            ApiHelper.sendRequest("/ugc/homework/delete", jsonObject, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask httpTask) {
                    // A null callback is allowed; the request still runs and its result is
                    // dropped.
                    if (null != callback) {
                        if (httpTask.response.success) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure(httpTask.response.getErrorMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void getAssignStatus(long bussId, HttpTask.OnTaskFinishListener onTaskFinishListener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bussid", bussId);
        } catch (JSONException e) {
        }

        ApiHelper.sendRequest("/ugc/homework/assign/status/get", jsonObject, onTaskFinishListener);
    }

    /**
     * deadlineOrReadTime is always sent under the "deadline" key, whatever the work type.
     * topicBussIds must be non-null because it is iterated before the try.
     */
    public static void addHomework(long bussId, long deadlineOrReadTime, String desc, int workType, ArrayList<Long> topicBussIds, HttpTask.OnTaskFinishListener listener) {
        JSONObject jsonObject = new JSONObject();
        JSONArray bussIds = new JSONArray();
        for (Long id : topicBussIds) {
            bussIds.put(id);
        }

        try {
            jsonObject.put("bussid", bussId);
            jsonObject.put("deadline", deadlineOrReadTime);
            jsonObject.put("desc", desc);
            jsonObject.put("worktype", workType);
            jsonObject.put("topicbussids", bussIds);
        } catch (Exception e) {
        }

        ApiHelper.sendRequest("/ugc/homework/add", jsonObject, listener);
    }

    public static void getUserFinishStatus(long bussId, HttpTask.OnTaskFinishListener listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bussid", bussId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiHelper.sendRequest("/ugc/homework/user/finish/status/get", jsonObject, listener);
    }

    public static JsonTask getAudioInfo(long productId, HttpTask.OnTaskFinishListener listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productid", productId);
        } catch (JSONException e) {
        }
        return ApiHelper.sendRequest("/ugc/picturebook/product/audioinfo/get", jsonObject, listener);
    }
}
