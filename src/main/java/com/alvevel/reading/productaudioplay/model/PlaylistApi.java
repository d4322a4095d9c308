/*
 * Static wrappers for the playlist and favourites server calls; each builds a JSON body, sends it
 * through ApiHelper and reports the outcome asynchronously. On success every method posts a
 * kCollectChange EnumValue on the default EventBus so screens can refresh, and calls the optional
 * listener or callback. On failure only the listener or callback is told, with the server's error
 * message. A JSONException while building the body makes the first two methods return without
 * sending anything.
 */
package com.alvevel.reading.productaudioplay.model;

import cn.cydevex.EnumValue;
import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import com.alvevel.reading.product.picturebook.ProductInfo;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistApi {
    /**
     * Posted inside an EnumValue; setProductInPlaylist also attaches the changed product as the
     * event's value.
     */
    public enum CollectEvent {
        kCollectChange
    }

    /**
     * added echoes the collect flag that was requested, not a value read from the server.
     */
    public interface CollectResultListener {
        void onResult(boolean added);
        void onFailed(String msg);
    }

    public interface PlaylistCallback {
        void onSuccess();
        void onFailed(String msg);
    }

    /**
     * 设置一个音频为喜欢
     */
    public static void setAudioCollected(long audioId, long albumId, int audioType, final boolean collect,
                                         final CollectResultListener listener) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("audioid", audioId);
            jsonObject.put("audiotype", audioType);
            // albumid is left out when the audio belongs to the album held by
            // AlbumInfo.getInstance().
            long parentAlbumId = AlbumInfo.getInstance().getAlbumId();
            if (albumId != parentAlbumId) {
                jsonObject.put("albumid", albumId);
            }

            // Server state code: 0 marks the audio as collected and 10 removes it.
            jsonObject.put("state", collect ? 0 : 10);

            String path = "/ugc/picturebook/audioinfo/collect/set";
            ApiHelper.sendRequest(path, jsonObject, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        // This event carries no value, unlike the one from setProductInPlaylist.
                        EventBus.getDefault().post(new EnumValue(CollectEvent.kCollectChange));
                        if (listener != null) {
                            listener.onResult(collect);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailed(task.result.getErrorMessage());
                        }
                    }
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * 修改是否为喜欢
     */
    public static void setProductInPlaylist(final ProductInfo product, final boolean collect,
                                            final CollectResultListener listener) {
        // Collecting adds the product to the playlist and uncollecting deletes it by product id,
        // so the path depends on collect.
        String path;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("productid", product.getProductId());
            jsonObject.put("producttype", product.getProductType());
            if (collect) {
                path = "/ugc/picturebook/playlist/playinfo/add";
            } else {
                path = "/ugc/picturebook/playlist/playinfo/productid/delete";
            }
            ApiHelper.sendRequest(path, jsonObject, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        // The product's local flag changes only after the server confirms, so a
                        // failed request leaves it as it was.
                        product.setCollect(collect);
                        EventBus eventBus = EventBus.getDefault();
                        EnumValue event = new EnumValue(CollectEvent.kCollectChange);
                        event.setValue(product);
                        eventBus.post(event);
                        if (listener != null) {
                            listener.onResult(collect);
                        }
                    } else {
                        if (listener != null) {
                            listener.onFailed(task.result.getErrorMessage());
                        }
                    }
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * 清空播放列表
     */
    public static void clearPlaylist(final PlaylistCallback callback) {
        JSONObject jsonObject = new JSONObject();
        // The request body is empty.
        String path = "/ugc/picturebook/playlist/playinfo/clear";
        ApiHelper.sendRequest(path, jsonObject, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                // Unlike the collect calls, the callback runs before the event is posted.
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    EventBus.getDefault().post(new EnumValue(CollectEvent.kCollectChange));
                } else {
                    if (callback != null) {
                        callback.onFailed(task.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Removes one playlist entry by its playId and reports the same way as clearPlaylist: callback
     * first, then the kCollectChange event.
     */
    public static void deleteAudioFromPlaylist(final long playId, final PlaylistCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("playid", playId);
        } catch (Exception e) {
        }
        String path = "/ugc/picturebook/playlist/playinfo/delete";
        ApiHelper.sendRequest(path, jsonObject, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    EventBus.getDefault().post(new EnumValue(CollectEvent.kCollectChange));
                } else {
                    if (callback != null) {
                        callback.onFailed(task.result.getErrorMessage());
                    }
                }
            }
        });
    }
}
