/*
 * Fetches one picture-book product's details by id and assembles them for the caller. On success
 * it builds a ProductInfo from ent.productinfo, attaches a BookInfo parsed from ent.bookinfo,
 * picks the author out of ext.users and parses a VipStatus from ext.vipinfo, then hands the
 * product and the status to DetailCallback. On failure it passes on the response's error message
 * instead.
 */
package com.alvevel.reading.product.picturebook;

import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.vip.model.VipStatus;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDetailLoader {
    public interface DetailCallback {
        void onDetailLoaded(ProductInfo productInfo, VipStatus vipStatus);
        void onDetailFailed(String error);
    }

    /**
     * The request is asynchronous, so results arrive later through the callback. With a null
     * callback the response is neither parsed nor reported.
     */
    public static void loadDetail(long productId, DetailCallback callback) {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("productid", productId);

            ApiHelper.sendRequest("/ugc/picturebook/product/detail", jsonObject, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask httpTask) {
                    if (httpTask.response.success) {
                        if (null != callback) {
                            JSONObject ent = httpTask.response.data.optJSONObject("ent");
                            JSONObject ext = httpTask.response.data.optJSONObject("ext");
                            ProductInfo productInfo = new ProductInfo();
                            productInfo.fromJson(ent.optJSONObject("productinfo"));

                            BookInfo bookInfo = new BookInfo();
                            bookInfo.parseJson(ent.optJSONObject("bookinfo"));
                            productInfo.setBook(bookInfo);

                            UserInfo userInfo = new UserInfo();
                            JSONArray users = ext.optJSONArray("users");
                            if (null != users) {
                                // Takes the first user whose id equals the product's uid; if none
                                // matches or the array is absent, the author stays a fresh,
                                // unfilled UserInfo. For example, uid 7 with users [id 3, id 7]
                                // fills the author from the second entry.
                                for (int i = 0, count = users.length(); i < count; ++i) {
                                    JSONObject o = users.optJSONObject(i);
                                    if (null != o && o.optLong("id") == productInfo.getUid()) {
                                        userInfo.fromJson(o);
                                        break;
                                    }
                                }
                            }

                            VipStatus vipStatus = new VipStatus();
                            vipStatus.parse(ext.optJSONObject("vipinfo"));
                            // The follow flag from ext is kept on the author as its selected
                            // state.
                            userInfo.setSelected(ext.optBoolean("isfollow"));
                            productInfo.setAuthor(userInfo);
                            if (null != callback) {
                                callback.onDetailLoaded(productInfo, vipStatus);
                            }
                        }
                    } else {
                        if (null != callback) {
                            callback.onDetailFailed(httpTask.response.getErrorMessage());
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

}
