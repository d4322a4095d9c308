/*
 * Calls the picture-book endpoints through ApiHelper and turns their JSON into app objects handed
 * to callbacks. fetchBookDetail builds a ProductInfo for the book, a second one for its
 * explanation, the BookInfo they share, and both authors. unlockBook and fetchDailyTask report
 * success or failure. reportShare posts an EventBus event once a share is recorded. A null
 * callback means results are not reported; for the book detail the response is then not parsed at
 * all.
 */
package com.alvevel.reading.book.data;

import cn.cydevex.EnumValue;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.common.track.ApiHelper;
import com.alvevel.reading.explain.model.LockStatus;
import com.alvevel.reading.level.model.DifficultyInfo;
import com.alvevel.reading.level.model.LevelInfo;
import com.alvevel.reading.product.picturebook.ProductInfo;
import com.alvevel.reading.product.picturebook.ProductManager;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureBookApi {
    /**
     * 拉取书籍详情
     */
    public static void fetchBookDetail(long bookId, final BookDetailCallback callback) {
        JSONObject params = new JSONObject();
        // Any exception thrown while adding the book id or sending the request is swallowed, and
        // the callback is never called.
        try {
            params.put("bookid", bookId);

            ApiHelper.sendRequest("/ugc/picturebook/detail", params, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.response.success) {
                        if (callback != null) {
                            // ent carries the product and book objects. ext carries the level,
                            // difficulty, flags, pay tips, explanation, lock info and user list.
                            JSONObject ent = task.response.data.optJSONObject("ent");
                            JSONObject ext = task.response.data.optJSONObject("ext");

                            ProductInfo productInfo = new ProductInfo();
                            productInfo.fromJson(ent.optJSONObject("productinfo"));

                            BookInfo book = new BookInfo();
                            book.parseJson(ent.optJSONObject("bookinfo"));

                            LevelInfo levelInfo = new LevelInfo();
                            levelInfo.parse(ext.optJSONObject("levelinfo"));
                            book.setLevelInfo(levelInfo);

                            String payTips = ext.optString("payviptips");
                            // Missing flags read as false and a missing breakthrough route as an
                            // empty string, using the optBoolean and optString defaults.
                            book.setPublished(ext.optBoolean("ispublish"));
                            book.setRead(ext.optBoolean("isread"));
                            book.setReadExplain(ext.optBoolean("isreadexplain"));
                            book.setBreakthrough(ext.optBoolean("isbreakthrough"));
                            book.setOpenBox(ext.optBoolean("isopenbox"));
                            book.setFinishBreakthrough(ext.optBoolean("isfinishbreakthrough"));
                            book.setBreakthroughRoute(ext.optString("breakthroughroute"));

                            DifficultyInfo difficultyInfo = new DifficultyInfo();
                            difficultyInfo.parse(ext.optJSONObject("difficultyinfo"));
                            book.setDifficultyInfo(difficultyInfo);

                            // The same BookInfo is attached to the product here and to the
                            // explanation below, so flags and lock info set on it are seen through
                            // both.
                            productInfo.setBook(book);

                            ProductInfo explainInfo = new ProductInfo();
                            JSONObject explainJson = ext.optJSONObject("explaininfo");
                            // Without an explaininfo object, the explanation stays an empty
                            // ProductInfo and the book gets no lock info, so BookInfo.isLocked
                            // returns false.
                            if (explainJson != null) {
                                explainInfo.fromJson(explainJson);
                                explainInfo.setBook(book);
                                LockStatus lock = new LockStatus();
                                lock.parse(ext.optJSONObject("lockinfo"));
                                book.setLockInfo(lock);
                            }

                            UserInfo author = new UserInfo();
                            UserInfo explainAuthor = new UserInfo();
                            // The user list is scanned twice, once for the product's uid and once
                            // for the explanation's, and each scan takes the first matching entry.
                            // With no match, or no users array, the author stays a blank UserInfo
                            // instead of null. For example, if both uids are 12, both authors are
                            // read from the same entry with id 12.
                            JSONArray users = ext.optJSONArray("users");
                            if (users != null) {
                                int length = users.length();
                                JSONObject json;
                                for (int i = 0; i < length; i++) {
                                    json = users.optJSONObject(i);
                                    if (json == null || json.optLong("id") != productInfo.getUid()) {
                                        continue;
                                    }
                                    author.fromJson(json);
                                    break;
                                }

                                for (int i = 0; i < length; i++) {
                                    json = users.optJSONObject(i);
                                    if (json == null || json.optLong("id") != explainInfo.getUid()) {
                                        continue;
                                    }
                                    explainAuthor.fromJson(json);
                                    break;
                                }

                            }
                            productInfo.setAuthor(author);
                            explainInfo.setAuthor(explainAuthor);
                            // payTips is the payviptips string, empty when that field is absent.
                            callback.onBookDetailLoaded(productInfo, explainInfo, payTips);
                        }
                    } else {
                        if (callback != null) {
                            callback.onBookDetailFailed(task.response.getErrorMessage());
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }

    }

    /**
     * 领取解锁
     */
    public static void unlockBook(long bookId, LockType type, final UnlockCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("bookid", bookId);
            // A null type sends action 3, a value no LockType has; otherwise the type's 0, 1 or 2
            // is sent. A JSONException here is ignored and the request still goes out.
            params.put("action", null == type ? 3 : type.getValue());
        } catch (JSONException e) {
        }

        ApiHelper.sendRequest("/ugc/picturebook/unlock", params, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask createSession) {
                if (createSession.response.success) {
                    if (callback != null) {
                        callback.onUnlockSuccess();
                    }
                } else {
                    if (callback != null) {
                        callback.onUnlockFailed(createSession.response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * 拉取每日任务
     */
    public static HttpTask fetchDailyTask(int strategyId, final DailyTaskCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("strategy", strategyId);
        } catch (JSONException ignored) {
        }

        // The task is returned so callers can keep a handle on the request.
        return ApiHelper.sendRequest("/ugc/picturebook/dailytask/get", params, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    JSONObject ent = task.response.data.optJSONObject("ent");

                    // A false or missing have flag is reported through onDailyTaskFailed with an
                    // empty message, even though the request itself succeeded.
                    boolean have = ent.optBoolean("have", false);
                    if (callback != null) {
                        if (have) {
                            BookInfo info = new BookInfo();
                            // The book comes from ent.info and the bonus line from ent.text.
                            info.parseJson(ent.optJSONObject("info"));

                            String bonusText = ent.optString("text");

                            callback.onDailyTaskLoaded(info, bonusText);
                        } else {
                            callback.onDailyTaskFailed("");
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onDailyTaskFailed(task.response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends the book id and share code to the share endpoint. Only after a successful response
     * does it post an EnumValue of ShareEvent.BookShare to the default EventBus, carrying a
     * ProductEventPayload with the book id. A failed request posts nothing. This is an instance
     * method, so it needs a PictureBookApi object.
     */
    public void reportShare(final BookInfo bookInfo, int shareType) {
        if (bookInfo == null) {
            Logger.error("cannot report share start for no product");
            return;
        }

        JSONObject params = new JSONObject();
        final long bookId = bookInfo.getBookId();
        try {
            params.put("bookid", bookId);
            params.put("sharetype", shareType);
            ApiHelper.sendRequest("/ugc/picturebook/share", params, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.response.success) {
                        EnumValue event = new EnumValue(ShareEvent.BookShare);
                        ProductManager.ProductEventPayload userData = new ProductManager.ProductEventPayload();
                        userData.bookId = bookInfo.getBookId();
                        event.setValue(userData);
                        EventBus.getDefault().post(event);
                    }
                }
            });

        } catch (JSONException e) {
            Logger.error("json exception: " + e.getMessage());
        }
    }

    public interface BookDetailCallback {
        void onBookDetailLoaded(ProductInfo product, ProductInfo explain, String payTips);

        void onBookDetailFailed(String errorMsg);
    }

    public interface UnlockCallback {
        void onUnlockSuccess();

        void onUnlockFailed(String errorMsg);
    }

    public interface DailyTaskCallback {
        void onDailyTaskLoaded(BookInfo info, String bonusText);

        void onDailyTaskFailed(String errorMsg);
    }

    /**
     * The kind placed in the EnumValue that reportShare posts, which subscribers can match on.
     */
    public enum ShareEvent {
        BookShare;
    }
}
