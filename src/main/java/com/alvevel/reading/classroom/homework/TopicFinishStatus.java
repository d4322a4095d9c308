/*
 * Fetches, for one topic, which user ids have finished and which have not, together with user and
 * product lookup tables. The constructor sends the request at once. The lists and tables stay
 * empty until the response listener fills them and then calls onSuccess. On failure nothing is
 * filled and onFailure receives the error message, so callers should read the getters only after
 * the callback fires.
 */
package com.alvevel.reading.classroom.homework;

import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;
import com.alvevel.reading.product.picturebook.ProductInfo;

public class TopicFinishStatus {
    public interface TopicFinishCallback {
        void onSuccess();

        void onFailure(String err);
    }

    /**
     * The getters return these lists directly, so callers see the live lists, including entries
     * added later.
     */
    private final List<Long> finishIds = new ArrayList<>();
    private final List<Long> unfinishIds = new ArrayList<>();

    private final LongSparseArray<UserInfo> userMap = new LongSparseArray<>();
    private final LongSparseArray<ProductInfo> productMap = new LongSparseArray<>();

    /**
     * The request is sent during construction and never re-sent, so a new instance is needed to
     * reload.
     */
    public TopicFinishStatus(long topicId, final TopicFinishCallback callback) {
        loadStatus(topicId, callback);
    }

    public List<Long> getFinishIds() {
        return finishIds;
    }

    public List<Long> getUnfinishIds() {
        return unfinishIds;
    }

    public UserInfo getUser(long uid) {
        return userMap.get(uid);
    }

    public ProductInfo getProduct(long id) {
        return productMap.get(id);
    }

    private void loadStatus(long topicId, final TopicFinishCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("topicid", topicId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ApiHelper.sendRequest("/ugc/homework/topic/finish/status/list", jsonObject, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (httpTask.response.success) {
                    // The id lists come from "ent" and the tables from "ext". Either may be absent
                    // on its own, and onSuccess is still called.
                    JSONObject jsonObject = httpTask.response.data.optJSONObject("ent");
                    if (null != jsonObject) {
                        JSONArray finishArray = jsonObject.optJSONArray("finishes");
                        if (null != finishArray && finishArray.length() > 0) {
                            for (int i = 0; i < finishArray.length(); ++i) {
                                // optLong gives 0 for a slot that is not a number, so such a slot
                                // adds id 0 rather than being skipped.
                                finishIds.add(finishArray.optLong(i));
                            }
                        }

                        JSONArray unfinishArray = jsonObject.optJSONArray("unfinishes");
                        if (null != unfinishArray && unfinishArray.length() > 0) {
                            for (int i = 0; i < unfinishArray.length(); ++i) {
                                unfinishIds.add(unfinishArray.optLong(i));
                            }
                        }
                    }

                    JSONObject ext = httpTask.response.data.optJSONObject("ext");
                    if (null != ext) {
                        JSONArray userArray = ext.optJSONArray("users");
                        if (null != userArray && userArray.length() > 0) {
                            for (int i = 0; i < userArray.length(); ++i) {
                                JSONObject jsonUser = userArray.optJSONObject(i);
                                if (null != jsonUser) {
                                    UserInfo userInfo = new UserInfo();
                                    userInfo.fromJson(jsonUser);
                                    // Users are keyed by their JSON "id", and getUser takes that
                                    // same value.
                                    userMap.put(jsonUser.optLong("id"), userInfo);
                                }
                            }
                        }

                        JSONArray products = ext.optJSONArray("productinfos");
                        if (null != products && products.length() > 0) {
                            for (int i = 0; i < products.length(); ++i) {
                                JSONObject jsonProduct = products.optJSONObject(i);
                                if (null != jsonProduct) {
                                    ProductInfo productInfo = new ProductInfo();
                                    productInfo.fromJson(jsonProduct);
                                    // Products are keyed by their "uid" field, so getProduct must
                                    // be called with that uid value.
                                    productMap.put(jsonProduct.optLong("uid"), productInfo);
                                }
                            }
                        }
                    }

                    // onSuccess runs only after every list and table is filled, so the callback
                    // can read them right away.
                    if (null != callback) {
                        callback.onSuccess();
                    }

                } else {
                    if (null != callback) {
                        callback.onFailure(httpTask.response.getErrorMessage());
                    }
                }
            }
        });
    }
}
