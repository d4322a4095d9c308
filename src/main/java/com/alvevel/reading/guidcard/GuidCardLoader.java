/*
 * Requests the guide card of type "picturebook_sign" and gives the callback either the parsed card
 * or null. The callback runs at most once for each request, and not at all if it is null.
 */
package com.alvevel.reading.guidcard;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;
import com.alvevel.reading.util.guidecard.GuideCard;

import org.json.JSONException;
import org.json.JSONObject;

public class GuidCardLoader {

    public interface GuidCardCallback{
        void onGuideCard(GuideCard guideCard);
    }

    public static void load(final GuidCardCallback callback){
        JSONObject jsonObject =  new JSONObject();
        try {
            jsonObject.put("gtype","picturebook_sign");
        }catch (JSONException e){

        }
        ApiHelper.sendRequest("/ugc/picturebook/guidcard/get", jsonObject, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success){
                    // Null is delivered when the request fails or the response has no ent object.
                    JSONObject ent = task.result.data.optJSONObject("ent");
                    if (ent != null) {
                        JSONObject info = ent.optJSONObject("info");
                        GuideCard guideCard = new GuideCard();
                        guideCard.parse(info);
                        if (callback != null) {
                            callback.onGuideCard(guideCard);
                            // Returning here stops the fallback below from delivering a second,
                            // null result.
                            return;
                        }
                    }
                }
                if (callback != null) {
                    callback.onGuideCard(null);
                }
            }
        });
    }
}
