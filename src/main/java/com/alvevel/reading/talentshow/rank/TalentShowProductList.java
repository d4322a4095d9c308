/*
 * Loads the talent-show product list one period per request and builds up the results across
 * calls. Each successful load appends that page's products and at most one TalentShowPeriod. It
 * also merges the levels, users, books and follow flags from "ext" into lookup maps that are never
 * cleared. The next request goes by the last period appended: it asks for the one before it.
 * hasMore stops once period 1 has been loaded. Callers read the growing products list and query
 * the maps by id for each product.
 */
package com.alvevel.reading.talentshow.rank;

import android.annotation.SuppressLint;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.level.model.LevelInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TalentShowProductList {

    /**
     * Products are only ever appended, across all loads, and the getter hands out this same list
     * rather than a copy.
     */
    private List<ProductInfo> products = new ArrayList<>();
    /**
     * One entry is added per response that has an "info" object, in load order; the last entry
     * drives the next request.
     */
    private List<TalentShowPeriod> periods = new ArrayList<>();
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, BookInfo> books = new HashMap<>();
    private final SparseArray<LevelInfo> levels = new SparseArray<>();
    @SuppressLint("UseSparseArrays")
    private HashMap<Long, UserInfo> users = new HashMap<>();
    /**
     * uid to follow state; setFollowed changes it locally without any request.
     */
    private LongSparseArray<Boolean> follows = new LongSparseArray<>();

    public List<ProductInfo> getProducts() {
        return products;
    }

    public List<TalentShowPeriod> getPeriods() {
        return periods;
    }

    public HashMap<Long, BookInfo> getBooks() {
        return books;
    }

    /**
     * An unknown uid gives a new empty UserInfo instead of null, so callers can read fields
     * straight away.
     */
    public UserInfo getUser(long uid) {
        UserInfo user = users.get(uid);

        return null == user ? new UserInfo() : user;
    }

    public LevelInfo getLevel(int id) {
        return levels.get(id);
    }

    /**
     * Uids the server never reported count as not followed.
     */
    public boolean isFollowed(long uid) {
        return follows.get(uid, false);
    }

    public void setFollowed(long uid, boolean isFollow) {
        follows.put(uid, isFollow);
    }

    /**
     * 0 stands for "nothing loaded yet" and is what the first request sends.
     */
    private long getLatestPeriod() {
        if (periods == null || periods.size() == 0) {
            return 0;
        }

        final int lastIndex = periods.size() - 1;
        return periods.get(lastIndex).getPeriod();
    }

    /**
     * Paging runs downward to period 1. With nothing loaded the latest is 0, so this returns true.
     */
    public boolean hasMore() {
        final long latestPeriod = getLatestPeriod();
        return latestPeriod != 1;
    }

    public void load(final ProductListCallback callback) {
        JSONObject param = new JSONObject();

        try {
            // Example: if the last loaded period is 5, this requests 4; loads then go 4, 3, 2, 1,
            // and after 1, hasMore turns false.
            long period = getLatestPeriod();
            if (period != 0) {
                period = period - 1;
            }
            param.put("period", period);
            ApiHelper.sendRequest("/ugc/picturebook/product/show/list", param, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        JSONObject entity = task.result.data.optJSONObject("ent");
                        if (entity != null) {
                            JSONArray items = entity.optJSONArray("items");
                            // Only non-null array elements are counted, so itemCount matches the
                            // number of products actually added for this period.
                            int itemCount = 0;
                            for (int i = 0; items != null && i < items.length(); ++i) {
                                JSONObject item = items.optJSONObject(i);
                                if (item != null) {
                                    itemCount += 1;
                                    ProductInfo product = new ProductInfo();
                                    product.fromJson(item);
                                    products.add(product);
                                }
                            }
                            JSONObject info = entity.optJSONObject("info");
                            TalentShowPeriod period = new TalentShowPeriod();
                            // Without "info" no period is appended, so the latest period stays the
                            // same and the next load sends the same period again.
                            if (info != null) {
                                period.parse(info);
                                period.setItemCount(itemCount);
                                periods.add(period);
                            }
                        }

                        // These maps are merged into and not replaced; an id seen again overwrites
                        // its earlier entry.
                        JSONObject ext = task.result.data.optJSONObject("ext");
                        if (ext != null) {
                            JSONArray array = ext.optJSONArray("levels");
                            for (int i = 0; array != null && i < array.length(); i++) {
                                JSONObject json = array.optJSONObject(i);
                                if (json != null) {
                                    LevelInfo levelEntity = new LevelInfo();
                                    levelEntity.parse(json);
                                    // Levels are keyed by the JSON "level" field, which is the id
                                    // getLevel expects.
                                    levels.put(json.optInt("level"), levelEntity);
                                }
                            }

                            JSONArray users = ext.optJSONArray("users");
                            for (int i = 0; users != null && i < users.length(); i++) {
                                JSONObject json = users.optJSONObject(i);
                                if (json != null) {
                                    UserInfo user = new UserInfo();
                                    user.fromJson(json);
                                    // The outer-class qualifier is needed because the local
                                    // JSONArray named users hides the field.
                                    TalentShowProductList.this.users.put(json.optLong("id"), user);
                                }
                            }

                            JSONArray bookArray = ext.optJSONArray("books");
                            for (int i = 0; bookArray != null && i < bookArray.length(); i++) {
                                JSONObject json = bookArray.optJSONObject(i);
                                if (json != null) {
                                    BookInfo info = new BookInfo();
                                    info.parseJson(json);
                                    // Books are keyed by the "bookid" field of each JSON object.
                                    books.put(json.optLong("bookid"), info);
                                }
                            }

                            JSONArray followArray = ext.optJSONArray("follows");
                            for (int i = 0; followArray != null && i < followArray.length(); i++) {
                                JSONObject json = followArray.optJSONObject(i);
                                if (json != null) {
                                    long uid = json.optLong("uid");
                                    boolean isfollow = json.optBoolean("isfollow");
                                    follows.put(uid, isfollow);
                                }
                            }
                        }
                        // onSuccess fires for any successful response, even one with no "ent" or
                        // "ext", so products may not have grown.
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else {
                        // On failure the result's error message goes to the callback and no state
                        // changes.
                        if (callback != null) {
                            callback.onError(task.result.getErrorMessage());
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    public interface ProductListCallback {
        void onSuccess();
        void onError(String message);
    }
}
