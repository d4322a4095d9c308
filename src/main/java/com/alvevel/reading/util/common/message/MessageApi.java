/*
 * Fetches the home message card and reports that a message was handled. fetch parses the "ent"
 * object itself into a GuideCard and passes it on only when it carries a positive message id.
 * report sends the message id with the current uid and returns the request task.
 */
package com.alvevel.reading.util.common.message;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;

import com.alvevel.reading.util.guidecard.GuideCard;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageApi {

    public static void fetch(final MessageListener listener) {
        ApiHelper.sendRequest("/ugc/picturebook/message/get", new JSONObject(), new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.succeeded) {
                    JSONObject obj = httpTask.result.data.optJSONObject("ent");
                    if (obj != null) {
                        GuideCard message = new GuideCard();
                        message.parse(obj);
                        // A message with an id of 0 or less calls neither onSuccess nor onFail,
                        // because the return below still runs.
                        if (listener != null && message.getId() > 0) {
                            listener.onSuccess(message);
                        }
                        return;
                    }
                }

                if (listener != null) {
                    listener.onFail();
                }
            }
        });
    }

    public static HttpTask report(long msgId, final ReportListener listener) {
        JSONObject object = new JSONObject();
        try {
            object.put("msgid", msgId);
            object.put("uid", AppComponents.getAccountManager().getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The returned task lets the caller keep hold of the request; the listener's onFinish runs
        // whether the request succeeded or failed.
        return ApiHelper.sendRequest("/ugc/picturebook/message/report", object, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
    }

    public interface MessageListener {
        void onSuccess(GuideCard message);
        void onFail();
    }

    public interface ReportListener {
        void onFinish();
    }
}
