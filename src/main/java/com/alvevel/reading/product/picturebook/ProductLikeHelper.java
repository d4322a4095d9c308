/*
 * Sends like and unlike requests for a product. On success it updates the product's like flag and
 * count in place, then reports to the caller's callback and to the registered listeners. On
 * failure it reports only the error.
 */
package com.alvevel.reading.product.picturebook;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductLikeHelper {

    public interface LikeCallback {

        void onSuccess();

        void onError(String error);
    }

    public interface LikeListener {

        void onLikeChanged(long productId, boolean isLiked);
    }

    private final ArrayList<LikeListener> listeners = new ArrayList<>();

    public void like(final ProductInfo product, final LikeCallback callback) {

        // Action 0 asks the server to like, while unlike sends 1.
        sendLikeRequest(product, 0, callback);
    }

    public void unlike(final ProductInfo product, final LikeCallback callback) {
        sendLikeRequest(product, 1, callback);
    }

    private void sendLikeRequest(final ProductInfo product, final int action, final LikeCallback callback) {

        JSONObject json = new JSONObject();

        try {
            json.put("action", action);
            json.put("productid", product.getProductId());

        } catch (JSONException e) {

        }

        ApiHelper.sendRequest("/ugc/picturebook/product/like", json, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {

                if (httpTask.result.success) {

                    // The local change is applied only when the flag differs from the requested
                    // action, so a repeated like that succeeds does not count twice. For example,
                    // isLike false with likeCount 5 becomes true with 6 after a like.
                    if (product.isLike() && action == 1) {

                        product.setLikeCount(product.getLikeCount() - 1);
                        product.setLike(false);

                    } else if (!product.isLike() && action == 0) {
                        product.setLikeCount(product.getLikeCount() + 1 );
                        product.setLike(true);
                    }

                    if (callback != null) {
                        callback.onSuccess();
                    }

                    // Listeners receive the product's final flag after the callback, even when no
                    // local change was made.
                    notifyListeners(product.getProductId(), product.isLike());

                } else {

                    // On failure the product is left unchanged, and only the callback, when one
                    // was given, gets the error text.
                    if (callback != null) {
                        callback.onError(httpTask.result.getError());
                    }
                }
            }
        });
    }

    private void notifyListeners(long productId, boolean isLike) {

        // Each listener is called in the order it sits in the list.
        for (LikeListener listener : listeners) {
            listener.onLikeChanged(productId, isLike);
        }
    }
}
