/*
 * Fetches the guide card for one guide type and reports the result through a listener. Success
 * needs a succeeded request with an "ent" object, whose "info" object is parsed into a GuideCard.
 * Every other outcome calls onFail.
 */
package com.alvevel.reading.util.common.guidecard;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import com.alvevel.reading.util.guidecard.GuideCard;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideCardApi {

    public static void fetch(String guideType, final GuideCardListener listener) {
        JSONObject object = new JSONObject();
        try {
            object.put("gtype", guideType);
        } catch (JSONException ignored) {}

        ApiHelper.sendRequest("/ugc/picturebook/guidcard/get", object, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.succeeded) {
                    JSONObject obj = httpTask.result.data.optJSONObject("ent");
                    if (obj != null) {
                        JSONObject infoObj = obj.optJSONObject("info");
                        GuideCard guideCard = new GuideCard();
                        // A missing "info" gives null, so the card keeps all its fields unset yet
                        // still goes to onSuccess.
                        guideCard.parse(infoObj);

                        if (listener != null) {
                            listener.onSuccess(guideCard);
                        }

                        // Returning here keeps onFail from also firing after onSuccess.
                        return;
                    }
                }

                if (listener != null) {
                    listener.onFail();
                }
            }
        });
    }

    public interface GuideCardListener {
        void onSuccess(GuideCard message);
        void onFail();
    }
}
