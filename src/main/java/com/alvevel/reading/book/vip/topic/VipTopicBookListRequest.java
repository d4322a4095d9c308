/*
 * Loads the books of one VIP topic through the shared list loader, up to 100 per query, and turns
 * each item into a BookInfo. A successful response also fills the topic header data, the listen
 * and record counts, the VIP tip text and two id sets, which the screen checks per book for read
 * and published state. The filter chosen by the caller is sent with the next query.
 */
package com.alvevel.reading.book.vip.topic;

import android.text.TextUtils;

import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.notify.ApiListLoader;

import com.alvevel.reading.book.data.BookInfo;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipTopicBookListRequest extends ApiListLoader {
    /**
     * Filled from the response's "readids" and "publishids" arrays; isRead and isPublished are
     * plain set lookups against them.
     */
    private final Set<Long> readIds = new HashSet<>();
    private final Set<Long> publishIds = new HashSet<>();

    private final TopicInfo topicInfo = new TopicInfo();

    private final long topicId;
    private int listenCount, recordCount;
    private int filter;

    private String vipTips;

    /**
     * Takes effect only when the next query body is built, so callers reload after setting it.
     */
    public void setFilter(int filter) {
        this.filter = filter;
    }

    public VipTopicBookListRequest(long topicId) {
        this.topicId = topicId;
        filter = 0;
    }

    public TopicInfo getTopicInfo() {
        return topicInfo;
    }

    public int getListenCount() {
        return listenCount;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public boolean isRead(long productId) {
        return readIds.contains(productId);
    }

    public boolean isPublished(long productId) {
        return publishIds.contains(productId);
    }

    public boolean hasVipTips() {
        return !TextUtils.isEmpty(vipTips);
    }

    public String getVipTips() {
        return vipTips;
    }

    @Override
    protected String getPath() {
        return "/ugc/picturebook/vip/topic/book/list";
    }

    @Override
    protected void fillQueryBody(JSONObject json) {
        // Base fields are written first, then the current account's uid, the topic id, the filter
        // and a fixed limit of 100. Any exception, checked JSON ones included, is rethrown
        // unchanged.
        try {
            super.fillQueryBody(json);
            json.put("uid", AppComponents.getAccountManager().getUserId());
            json.put("topicid", topicId);
            json.put("filter", filter);
            json.put("limit", 100);
        } catch (Throwable e) {
            throw sneakyRethrow(e);
        }
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseBook(jsonObject);
    }

    protected BookInfo parseBook(JSONObject jsonObject) {
        BookInfo book = new BookInfo();
        book.parseJson(jsonObject);
        return book;
    }

    @Override
    protected void handleQuerySuccResult(JSONObject jsonObject) {
        JSONObject obj = jsonObject.optJSONObject("topicinfo");
        this.topicInfo.parse(obj);
        this.listenCount = jsonObject.optInt("listencn");
        this.recordCount = jsonObject.optInt("recordcn");
        this.vipTips = jsonObject.optString("payviptips");

        // optLong turns a non-numeric entry into 0, so such an entry adds id 0 to the set; a
        // missing array adds nothing.
        JSONArray array = jsonObject.optJSONArray("readids");
        if (null != array) {
            for (int i = 0; i < array.length(); i++) {
                long id = array.optLong(i);
                readIds.add(id);
            }
        }

        JSONArray publishArray = jsonObject.optJSONArray("publishids");
        if (null != publishArray) {
            for (int i = 0; i < publishArray.length(); i++) {
                long id = publishArray.optLong(i);
                publishIds.add(id);
            }
        }
    }

    // Rethrows any exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
