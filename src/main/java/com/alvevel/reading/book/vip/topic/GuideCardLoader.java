/*
 * Asks the server for the guide card of type "picturebook_vip" and passes the result to a callback
 * once the asynchronous request finishes. On success, the "info" object inside "ent" is parsed
 * into a new GuideCard. On a failed request or a missing "ent", the callback gets null, so callers
 * must treat null as no card.
 */
package com.alvevel.reading.book.vip.topic;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import com.alvevel.reading.util.guidecard.GuideCard;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideCardLoader {
    public interface GuideCardCallback {
        void onGuideCardLoaded(GuideCard card);
    }

    public static void fetchGuideCard(final GuideCardCallback callback) {
        JSONObject params = new JSONObject();

        try {
            params.put("gtype", "picturebook_vip");
        } catch (JSONException ignored) {
        }

        // The listener runs when the request ends, and a non-null callback is called exactly once,
        // with either the parsed card or null.
        ApiHelper.sendRequest("/ugc/picturebook/guidcard/get", params, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    JSONObject jsonObject = task.result.json.optJSONObject("ent");
                    if (null != jsonObject) {
                        JSONObject infoObj = jsonObject.optJSONObject("info");
                        GuideCard card = new GuideCard();
                        card.parse(infoObj);
                        if (null != callback) {
                            callback.onGuideCardLoaded(card);
                            // Returning here keeps the null fallback below from firing a second
                            // time for the same request.
                            return;
                        }
                    }
                }
                if (null != callback) {
                    callback.onGuideCardLoaded(null);
                }
            }
        });
    }
}
