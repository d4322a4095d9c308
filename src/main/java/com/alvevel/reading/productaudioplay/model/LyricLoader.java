/*
 * Fetches lyrics for PlayItems from /ugc/album/single/lyric/get and caches them by item. lyrics
 * holds finished results and lyricTasks holds requests still in flight, so a second loadLyric for
 * an item with a pending request starts none. A failure only drops the task, so the next loadLyric
 * asks again.
 */
package com.alvevel.reading.productaudioplay.model;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.net.HttpTask;
import cn.cydevex.net.JsonTask;
import cn.obvalia.talk.common.track.ApiHelper;

public class LyricLoader {
    public final HashMap<PlayItem, HttpTask> lyricTasks = new HashMap<>();
    public final HashMap<PlayItem, AudioLyricInfo> lyrics = new HashMap<>();

    /**
     * A cached lyric is delivered at once, on the caller's thread. While a request is pending the
     * call returns without keeping this callback, so only the callback passed with the first
     * request hears the result.
     */
    public void loadLyric(final PlayItem info, final LyricCallback callback) {
        AudioLyricInfo lyric = lyrics.get(info);
        if (lyric != null) {
            callback.onLyricLoaded(info, lyric);
        } else {
            HttpTask task = lyricTasks.get(info);
            if (task == null) {
                requestLyric(info, callback);
            }
        }
    }

    private void requestLyric(final PlayItem info, final LyricCallback callback) {
        if (info == null) {
            return;
        }
        JSONObject post = new JSONObject();
        try {
            post.put("audioid", info.getItemId());
            post.put("audiotype", info.getType());
        } catch (JSONException e) {
        }
        JsonTask httpTask = ApiHelper.sendRequest("/ugc/album/single/lyric/get", post, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    // A successful reply is cached only when it has an ent object; the info object
                    // inside it is parsed into the lyric.
                    JSONObject ent = task.result.data.optJSONObject("ent");
                    if (ent != null) {
                        JSONObject infoJson = ent.optJSONObject("info");
                        AudioLyricInfo lyric = new AudioLyricInfo();
                        lyric.parseJson(infoJson);
                        lyricTasks.remove(info);
                        lyrics.put(info, lyric);
                        if (callback != null) {
                            callback.onLyricLoaded(info, lyric);
                        }
                    }
                    else {
                        // 返回数据中没有ent
                        if (callback != null) {
                            callback.onLyricFailed(info);
                        }
                        lyricTasks.remove(info);
                    }
                } else {
                    lyricTasks.remove(info);
                    if (callback != null) {
                        callback.onLyricFailed(info);
                    }
                }
            }
        });
        // Stored after sending so loadLyric can see that the request is pending.
        lyricTasks.put(info, httpTask);
    }


    public interface LyricCallback {
        void onLyricLoaded(PlayItem info, AudioLyricInfo lyric);
        void onLyricFailed(PlayItem info);
    }
}
