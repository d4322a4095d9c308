/*
 * Pages through the overall per-user rank list of one business id, turning each item into a
 * RankItem. The extra block gives the viewing user's own rank through getOwnerInfo, and each
 * response's users array fills a cache keyed by id for getUser. getTopThree moves the first three
 * items out of the list into a separate cached list. clear drops that list so the next load can
 * take a new three.
 */
package com.alvevel.reading.classroom.data;

import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.notify.ApiListLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassUserTotalRankList extends ApiListLoader {
    private final long bussId;
    /**
     * Null until the first extra block is parsed. After that it is a fresh RankItem for each
     * response, left at its defaults when ownerinfo is missing.
     */
    private RankItem owner;
    private List<RankItem> topUsers;
    private final android.support.v4.util.LongSparseArray<UserInfo> userCache = new android.support.v4.util.LongSparseArray<>();

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseRank(jsonObject);
    }

    public ClassUserTotalRankList(long bussId) {
        this.bussId = bussId;
    }

    public RankItem getOwnerInfo() {
        return owner;
    }

    /**
     * Never returns null: an unknown uid gives a new empty UserInfo, which is not cached.
     */
    public UserInfo getUser(long uid) {
        UserInfo userInfo = userCache.get(uid);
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
        // Only the taken top three are reset; the user cache is kept.
        super.clear();
        topUsers = null;
    }

    @Override
    protected void parseExtra(JSONObject jsonObject) {
        super.parseExtra(jsonObject);
        owner = new RankItem();
        JSONObject ownerJson = jsonObject.optJSONObject("ownerinfo");
        if (ownerJson != null) {
            owner.parse(ownerJson);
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
        if (userJsons != null && userJsons.length() > 0) {
            int count = userJsons.length();
            for (int i = 0; i < count; i++) {
                JSONObject userJson = userJsons.optJSONObject(i);
                if (userJson != null) {
                    UserInfo userInfo = new UserInfo();
                    userInfo.fromJson(userJson);
                    // Keyed by the JSON "id" field. optLong gives 0 when it is missing, so such
                    // users share key 0 and the last one wins.
                    userCache.put(userJson.optLong("id"), userInfo);
                }
            }
        }
    }


    /**
     * Takes the first three items out of the list and caches them, so later calls return the same
     * three. For example, 10 loaded items give three top users and leave 7. With fewer than 3
     * items and none cached, an empty list is returned and nothing is removed.
     */
    public List<RankItem> getTopThree() {
        if (topUsers == null && getCount() < 3) {
            return new ArrayList<>();
        }
        // Once the three are cached, later calls return them and leave the items alone, even after
        // more pages load.
        if (topUsers != null) {
            return topUsers;
        }
        topUsers = new ArrayList<>();
        // Each remove(0) shifts the rest left, so the three calls take the items at positions 0, 1
        // and 2 in order.
        for (int i = 0; i < 3; i++) {
            topUsers.add((RankItem) items.remove(0));
        }

        return topUsers;
    }

    @Override
    protected String getPath() {
        return "/ugc/homework/class/user/total/rank/list";
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
