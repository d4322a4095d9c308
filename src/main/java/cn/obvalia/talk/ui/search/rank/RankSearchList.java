/*
 * Loads a list from the server path given by the category and parses each item as a GroupInfo. On
 * each query result it also collects the response's "ranks" array into a map of ScoreInfo keyed by
 * bussid, which getRank reads back. A non-empty search key is sent as the "key" query parameter,
 * and setting it triggers a refresh, so the base loader's query cycle drives item parsing,
 * parameter filling and rank collection.
 */
package cn.obvalia.talk.ui.search.rank;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cn.weldalor.model.GroupInfo;
import cn.weldalor.model.ScoreInfo;
import cn.obvalia.talk.notify.ApiListLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankSearchList extends ApiListLoader {

    @SuppressLint("UseSparseArrays")
    private final Map<Long, ScoreInfo> ranks = new HashMap<>();

    private String searchKey;
    private final String category;

    public RankSearchList(String category) {
        this.category = category;
    }

    /**
     * Returns null when no rank was received for the id.
     */
    public ScoreInfo getRank(long bussId) {
        return ranks.get(bussId);
    }

    @Override
    protected String getPath() {
        return category;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
        refresh();
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseGroupInfo(jsonObject);
    }

    protected GroupInfo parseGroupInfo(JSONObject jsonObject) {
        return new GroupInfo().parseDetail(jsonObject);
    }

    @Override
    protected void onQueryResult(JSONObject data) {
        super.onQueryResult(data);
        JSONArray rankList = data.optJSONArray("ranks");
        if (rankList != null && rankList.length() > 0) {
            int len = rankList.length();
            for (int i = 0; i < len; ++i) {
                JSONObject js = rankList.optJSONObject(i);
                if (js != null) {
                    ScoreInfo scoreInfo = new ScoreInfo();
                    scoreInfo.parseJson(js);
                    // A rank without bussid is stored under key 0, since optLong falls back to 0.
                    ranks.put(js.optLong("bussid"), scoreInfo);
                }
            }
        }
    }

    @Override
    protected void fillQueryParams(JSONObject extparams) {
        super.fillQueryParams(extparams);
        if (!TextUtils.isEmpty(searchKey)) {
            try {
                extparams.put("key", searchKey);
            } catch (JSONException e) {
                throw RankSearchList.<RuntimeException>rethrow(e);
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
