/*
 * Pages through the weekly per-user rank list of one business id, turning each item into a
 * RankItem. Each response's extra block replaces the week score info and the viewing user's own
 * rank. Its users array adds to a cache keyed by user id. getTopThree takes the first three items
 * out of the list once and returns that same list until clear.
 */
package com.alvevel.reading.classroom.data;

import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.notify.ApiListLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassUserWeekRankList extends ApiListLoader {
    private final long bussId;
    private RankItem ownerInfo;
    private List<RankItem> topThree;
    private WeekScoreInfo scoreInfo;
    private final android.support.v4.util.LongSparseArray<UserInfo> userCache = new android.support.v4.util.LongSparseArray<>();

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseRank(jsonObject);
    }

    public ClassUserWeekRankList(long bussId) {
        this.bussId = bussId;
    }

    /**
     * Before any extra block has been parsed, this returns a new empty WeekScoreInfo, so callers
     * never get null.
     */
    public WeekScoreInfo getScoreInfo() {
        return scoreInfo == null ? new WeekScoreInfo() : scoreInfo;
    }

    /**
     * As with getScoreInfo, this returns a new empty RankItem when none has been parsed yet.
     */
    public RankItem getOwnerInfo() {
        return ownerInfo == null ? new RankItem() : ownerInfo;
    }

    /**
     * On a miss it returns a fresh UserInfo that is not added to the cache.
     */
    public UserInfo getUser(long userID) {
        UserInfo userInfo = userCache.get(userID);
        if (userInfo != null) {
            return userInfo;
        } else {
            return new UserInfo();
        }
    }

    @Override
    protected void fillParams(JSONObject jsonObject) {
        try {
            super.fillParams(jsonObject);
            jsonObject.put("bussid", bussId);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public void clear() {
        // Dropping topThree lets the next getTopThree take three items from the reloaded list. The
        // user cache is kept.
        super.clear();
        topThree = null;
    }

    @Override
    protected void parseExtra(JSONObject jsonObject) {
        super.parseExtra(jsonObject);
        // Created before the lookup, so a response without scoreinfo still replaces the previous
        // value with a default one.
        scoreInfo = new WeekScoreInfo();
        JSONObject scoreJson = jsonObject.optJSONObject("scoreinfo");
        if (scoreJson != null) {
            scoreInfo.parse(scoreJson);
        }

        // The same replace-then-parse order applies: a missing ownerinfo leaves a default
        // RankItem.
        ownerInfo = new RankItem();
        JSONObject ownerJson = jsonObject.optJSONObject("ownerinfo");
        if (ownerJson != null) {
            ownerInfo.parse(ownerJson);
        }
    }

    protected RankItem parseRank(JSONObject jsonObject) {
        RankItem rankItem = new RankItem();
        rankItem.parse(jsonObject);
        return rankItem;

    }

    @Override
    protected void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);
        JSONArray userJsons = jsonObject.optJSONArray("users");
        // A page with no users leaves the cache unchanged.
        if (userJsons == null || userJsons.length() <= 0) {
            return;
        }
        int count = userJsons.length();
        for (int i = 0; i < count; i++) {
            JSONObject userJson = userJsons.optJSONObject(i);
            if (userJson != null) {
                UserInfo userInfo = new UserInfo();
                userInfo.fromJson(userJson);
                // optLong gives 0 for a missing id. A later user with the same id replaces the
                // earlier one.
                userCache.put(userJson.optLong("id"), userInfo);
            }
        }
    }

    /**
     * Takes the first three items out of the list and caches them, so later calls return the same
     * three. For example, 5 loaded items give three top users and leave 2. With fewer than 3
     * items and none cached, an empty list is returned and nothing is removed.
     */
    public List<RankItem> getTopThree() {
        // With topThree null and only 2 items, this returns an empty list and removes nothing. A
        // later call, after more items load, can still take three.
        if (topThree == null && getCount() < 3) {
            return new ArrayList<>();
        }
        if (topThree != null) {
            return topThree;
        }
        topThree = new ArrayList<>();
        // Each remove(0) takes the current head: items A,B,C,D give topThree A,B,C and leave D.
        for (int i = 0; i < 3; i++) {
            topThree.add((RankItem) items.remove(0));
        }
        return topThree;
    }

    @Override
    protected String getPath() {
        return "/ugc/homework/class/user/week/rank/list";
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
