/*
 * Holds one purchase record parsed from JSON; only the buyer uid and the ct time are exposed.
 */
package com.alvevel.reading.achievement.data;

import org.json.JSONObject;

public class CommodityBuyRecord {
    private long commodityId;
    private long uid;
    private long createTime;
    private long sellCount;

    public CommodityBuyRecord() {

    }

    public long getUid() {
        return uid;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * The argument must be non-null; each missing key parses as 0.
     */
    public void parse(JSONObject jsonObject) {
        commodityId = jsonObject.optLong("commodityid");
        uid = jsonObject.optLong("uid");
        createTime = jsonObject.optLong("ct");
        sellCount = jsonObject.optLong("sellcount");
    }
}
