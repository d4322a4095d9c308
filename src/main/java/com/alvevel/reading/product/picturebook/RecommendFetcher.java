/*
 * Fetches three recommended books for a given book, or a redirect instead, and passes the result
 * to a listener. Only one request is kept in flight: a new fetch or cancelRequest cancels the
 * stored HttpTask, and the finish callback clears it. A non-empty route in the response's ext
 * takes priority over the book list. Fewer than three entries, a failed response or a JSON error
 * all end in onFailed.
 */
package com.alvevel.reading.product.picturebook;

import android.text.TextUtils;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import com.alvevel.reading.book.data.BookInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFetcher {

    public interface RecommendListener {
        void onFailed();

        void onRedirect(String url, String route);

        void onBooksLoaded(BookInfo bookLeft, BookInfo bookMid, BookInfo bookRight);
    }

    /**
     * The request in flight, or null when none is pending.
     */
    private HttpTask request;

    public void fetchRecommend(boolean firstLocation, long bookid, final RecommendListener listener) {
        // Any earlier request is cancelled, so only the latest fetch is meant to report.
        if (request != null) {
            request.cancel();
        }

        JSONObject postData = new JSONObject();
        try {
            postData.put("bookid", bookid);
            // firstLocation true is sent as 1, and false as 2.
            postData.put("location", (firstLocation ? 1 : 2));

            request = ApiHelper.sendRequest("/ugc/picturebook/uid/recommend/list", postData, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    request = null;

                    if (task.response.success) {
                        final JSONObject ent = task.response.data.optJSONObject("ent");
                        final JSONObject ext = task.response.data.optJSONObject("ext");
                        final JSONArray infos = ent != null ? ent.optJSONArray("infos") : null;

                        if (ext != null) {
                            final String url = ext.optString("url");
                            final String route = ext.optString("route");

                            // Only route decides the redirect; url may be empty and is still
                            // passed on.
                            if (!TextUtils.isEmpty(route) && listener != null) {
                                listener.onRedirect(url, route);
                                return;
                            }
                        }

                        // Exactly the first three entries become the left, middle and right books,
                        // and any further entries are ignored.
                        if (infos != null &&
                                infos.length() >= 3) {
                            final BookInfo bookLeft = new BookInfo();
                            bookLeft.parseJson(infos.optJSONObject(0));

                            final BookInfo bookMid = new BookInfo();
                            bookMid.parseJson(infos.optJSONObject(1));

                            final BookInfo bookRight = new BookInfo();
                            bookRight.parseJson(infos.optJSONObject(2));


                            if (listener != null) {
                                listener.onBooksLoaded(bookLeft, bookMid, bookRight);
                            }
                            return;
                        }
                    }

                    // Reached on a failed response, a missing infos array, or fewer than three
                    // entries without a redirect.
                    if (listener != null) {
                        listener.onFailed();
                    }
                }
            });
        } catch (JSONException e) {
            if (listener != null) {
                listener.onFailed();
            }
        }
    }

    /**
     * The listener of a cancelled request is not called from here.
     */
    public void cancelRequest() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }
}
