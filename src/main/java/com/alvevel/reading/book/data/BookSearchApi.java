/*
 * Runs the combined book-and-user search and assembles a SearchResult from the reply. The request
 * sends the search key. On success, users and books are read from data.ent and level details from
 * data.ext, keyed by level number, before onSearchSuccess fires. The task is kept in a static
 * field so cancelSearch can stop it. Each new search overwrites that field, so only the most
 * recently started search can be cancelled.
 */
package com.alvevel.reading.book.data;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.JsonTask;
import cn.obvalia.talk.common.track.ApiHelper;
import com.alvevel.reading.level.model.LevelInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookSearchApi {
    /**
     * Shared by all callers. It is null before any search and after cancelSearch has run.
     */
    private static JsonTask currentTask;

    public interface SearchCallback {
        void onSearchSuccess(SearchResult result);

        void onSearchFailed(String errorMsg);
    }

    /**
     * 根据搜索词搜索绘本或登陆用户
     */
    public static void searchBooksAndUsers(String key, final SearchCallback callback) {
        JSONObject params = new JSONObject();
        try {
            // If the key cannot be put, the method returns with nothing sent and no callback.
            params.put("key", key);
        } catch (Exception ignore) {
            return;
        }

        currentTask = ApiHelper.sendRequest("/account/search/picturebook/combine", params, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    // Parsing runs only when a callback exists to receive the result; otherwise a
                    // success response is dropped unread.
                    if (callback != null) {
                        JSONObject json;
                        SearchResult result = new SearchResult();

                        JSONObject entjson = task.response.data.optJSONObject("ent");
                        if (entjson != null) {
                            JSONObject users = entjson.optJSONObject("users");
                            if (users != null) {
                                JSONArray jsonArray = users.optJSONArray("items");
                                // A missing items array or a non-object entry is skipped, so a
                                // partial reply still yields the entries that are objects.
                                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                    json = jsonArray.optJSONObject(i);
                                    if (json != null) {
                                        UserInfo user = new UserInfo();
                                        user.fromJson(json);
                                        result.getUsers().add(user);
                                    }
                                }
                            }

                            JSONObject books = entjson.optJSONObject("books");
                            if (books != null) {
                                JSONArray jsonArray = books.optJSONArray("items");
                                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                    json = jsonArray.optJSONObject(i);
                                    if (json != null) {
                                        BookInfo book = new BookInfo();
                                        book.parseJson(json);
                                        // A book whose parse hits a JSONException is still added,
                                        // holding only the fields read before the error.
                                        result.getBooks().add(book);
                                    }
                                }
                            }
                        }

                        JSONObject extjson = task.response.data.optJSONObject("ext");
                        if (extjson != null) {
                            JSONArray levels = extjson.optJSONArray("levels");
                            if (levels != null) {
                                for (int i = 0; i < levels.length(); i++) {
                                    json = levels.optJSONObject(i);
                                    if (json != null) {
                                        LevelInfo level = new LevelInfo();
                                        level.parse(json);
                                        // Levels are keyed by their level field. A missing field
                                        // keys under 0, and a repeated level replaces the earlier
                                        // entry.
                                        result.getLevels().put(json.optInt("level"), level);
                                    }
                                }
                            }
                        }

                        callback.onSearchSuccess(result);
                    }
                } else {
                    if (callback != null) {
                        callback.onSearchFailed(task.response.getErrorMessage());
                    }
                }
            }
        });
    }

    /** 取消当前正在进行的搜索任务 */
    public static void cancelSearch() {
        if (currentTask != null) {
            // Clearing the field makes a second call do nothing.
            currentTask.cancel();
            currentTask = null;
        }
    }
}
