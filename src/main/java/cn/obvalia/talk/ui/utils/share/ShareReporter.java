/*
 * Reports a completed share to the server by posting the share source, the current uid and the
 * share type to the picture-book share endpoint, then calls the optional callback.
 */
package cn.obvalia.talk.ui.utils.share;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享结果上报
 */
public class ShareReporter {
    public interface ShareCallback {
        void onShared();
    }

    public static void uploadShare(String shareSource,
                                   int shareType,
                                   final ShareCallback callback) {
        JSONObject object = new JSONObject();
        // A JSONException is swallowed, so the request is still sent with whichever fields were
        // put before it.
        try {
            object.put("sharesrc", shareSource);
            object.put("uid", AppComponents.getAccountManager().getUid());
            object.put("sharetype", shareType);
        } catch (JSONException e) {
        }
        ApiHelper.sendRequest("/ugc/picturebook/share/v2", object, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // The callback runs only when the request succeeds and a callback was given; a
                // failed request produces no signal.
                if (task.result.success && callback != null) {
                    callback.onShared();
                }
            }
        });
    }
}
