/*
 * Static wrappers for the moment endpoints under /ugc/live: each builds a small JSON body and
 * sends it through ApiHelper. createLive, deleteLive and getLiveDetail take a context and hand the
 * raw HttpTask listener back to the caller. playLive, likeLive and setLiveShareInfo send without a
 * context and turn the result into success or error calls on an optional callback interface.
 */
package cn.obvalia.talk.ui.moments.live;

import android.content.Context;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveApi {

    public static void createLive(Context context, String title, String text,
                                  String audio, int audioLength, JSONArray picture,
                                  String video, String coverUrl, final HttpTask.OnTaskFinishListener listener) {
        JSONObject json = new JSONObject();
        try {
            // busstype is always 1 for posts made here.
            json.put("busstype", 1);
            // A null title or text becomes an empty string, and both are trimmed, so "  hi " is
            // sent as "hi".
            json.put("title", title != null ? title.trim() : "");
            json.put("text", text != null ? text.trim() : "");

            // Audio, pictures and video are each sent only when non-null and non-empty; the audio
            // length goes only with audio.
            if (audio != null && audio.length() > 0) {
                json.put("audio", audio);
                json.put("audiolen", audioLength);
            }

            if (picture != null && picture.length() > 0) {
                json.put("pictures", picture);
            }

            if (video != null && video.length() > 0) {
                json.put("video", video);
                // The cover goes only with a video; a null coverUrl leaves the key out, since
                // org.json removes a key put with null.
                json.put("cover", coverUrl);
            }
        } catch (JSONException e) {
        }
        // sendRequestWithTag receives the context, unlike the context-free sendRequest used by the
        // callback-style methods below.
        ApiHelper.sendRequestWithTag(context, "/ugc/live/add", json, listener);
    }

    public static void deleteLive(Context context, long lid, final HttpTask.OnTaskFinishListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("lid", lid);
        } catch (JSONException e) {
        }

        ApiHelper.sendRequestWithTag(context, "/ugc/live/del", json, listener);
    }

    public interface PlayCallback {
        void onSuccess();
        void onFailure();
    }

    /**
     * The outcome is reduced to success or failure with no message; with a null callback the
     * result is ignored.
     */
    public static void playLive(long lid, final PlayCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("lid", lid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiHelper.sendRequest("/ugc/live/play", json, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        });
    }

    public static void getLiveDetail(Context context, long lid, final HttpTask.OnTaskFinishListener listener) {
        JSONObject json = new JSONObject();
        try {
            json.put("lid", lid);
        } catch (JSONException e) {
        }
        ApiHelper.sendRequestWithTag(context, "/ugc/live/detail", json, listener);
    }

    public interface LikeCallback {
        void onLiked(boolean like);
        void onError(String msg);
    }

    public static void likeLive(final long lid, final boolean like, final LikeCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("lid", lid);
            // ok carries the desired state; onLiked echoes the requested value, not anything read
            // from the response.
            json.put("ok", like);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiHelper.sendRequest("/ugc/live/like", json, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.success) {
                    if (callback != null) {
                        callback.onLiked(like);
                    }
                } else {
                    if (callback != null) {
                        // A failure passes the server's error message through.
                        callback.onError(httpTask.result.getErrorMessage());
                    }
                }
            }
        });
    }

    public interface ShareCallback {
        void onSuccess();
        void onError(String msg);
    }

    /**
     * Same shape as playLive, but failures carry the error message.
     */
    public static void setLiveShareInfo(long lid, final ShareCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("lid", lid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiHelper.sendRequest("/ugc/live/shareinfo/set", json, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onError(httpTask.result.getErrorMessage());
                    }
                }
            }
        });
    }

}
