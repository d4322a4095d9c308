/*
 * Pages through the class rank list. Each item is parsed into a ScoreInfo, and each response's
 * group details go into a map keyed by dialog id. The strategy chooses the endpoint and is sent
 * with every request. With it goes number, a value the server returns in the extra block that the
 * next request sends back; clear resets number to 0 so a reload starts over.
 */
package com.alvevel.reading.classroom.data;

import android.annotation.SuppressLint;

import cn.weldalor.model.GroupInfo;
import cn.weldalor.model.ScoreInfo;
import cn.obvalia.talk.notify.ApiListLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassRankList extends ApiListLoader {
    private int number;
    private final int strategy;

    public ClassRankList(int strategy) {
        this.strategy = strategy;
        number = 0;
    }

    @SuppressLint("UseSparseArrays") private final Map<Long, GroupInfo> rankMap = new HashMap<>();

    public GroupInfo getGroup(long dialogId) {
        return rankMap.get(dialogId);
    }

    @Override
    protected String getPath() {
        // Strategy 0 or 1 uses the weekly endpoint. Any other value, such as 2, uses the overall
        // rank endpoint.
        if (strategy != 0 && strategy != 1){
            return "/ugc/homework/class/rank/list";
        }else{
            return "/ugc/homework/class/week/rank/list";
        }
    }

    @Override
    protected void fillParams(JSONObject jsonObject) {
        super.fillParams(jsonObject);
        try {
            jsonObject.put("strategy", strategy);
            jsonObject.put("number", number);
        } catch (JSONException e) {

        }
    }

    protected ScoreInfo parseRank(JSONObject jsonObject) {
        ScoreInfo scoreInfo = new ScoreInfo();
        scoreInfo.parseJson(jsonObject);
        return scoreInfo;
    }

    @Override
    protected void parseExtra(JSONObject jsonObject) {
        // Without an extra block, number keeps its previous value.
        if (jsonObject == null){
            return;
        }
        // optInt gives 0 when the key is missing, so the next request sends 0.
        number = jsonObject.optInt("number");
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseRank(jsonObject);
    }

    @Override
    public int getCount() {
        // Caps the reported count at 999 without touching the loaded items: 1200 loaded items
        // report 999, while 50 report 50.
        if (super.getCount() > 999) {
            return 999;
        } else {
            return super.getCount();
        }
    }

    @Override
    public void clear() {
        // Resetting number makes the next first page send 0. rankMap is not cleared here.
        number = 0;
        super.clear();
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);
        JSONArray groupsJson = jsonObject.optJSONArray("groups");
        if (groupsJson != null && groupsJson.length() > 0){
            for (int i = 0; i < groupsJson.length(); i++){
                JSONObject groupJson = groupsJson.optJSONObject(i);
                if (groupJson != null){
                    GroupInfo groupInfo = new GroupInfo();
                    groupInfo.parseDetail(groupJson);
                    // Groups are keyed by dialog id for getGroup. A later group with the same id
                    // replaces the earlier one.
                    rankMap.put(groupInfo.getDialogId(), groupInfo);
                }
            }
        }
    }
}
