/*
 * Sends one guide card click report with the guide type and an action code; the response is
 * ignored, so callers get no feedback on failure.
 */
package com.alvevel.reading.util.common.alert;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideCardStats {

    public static void reportClick(String guideType, int action) {
        JSONObject object = new JSONObject();
        try {
            object.put("gtype", guideType);
            object.put("act", action);
        } catch (JSONException e) {
            // A put failure is only printed; the request still goes out.
            e.printStackTrace();
        }

        ApiHelper.sendRequest("/ugc/picturebook/guidcard/click", object, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {}
        });
    }
}
