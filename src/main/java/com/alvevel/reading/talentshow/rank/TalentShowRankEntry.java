/*
 * Holds one ranking row, made of a uid, a product id and a rank, read from JSON with missing keys
 * as 0.
 */
package com.alvevel.reading.talentshow.rank;

import org.json.JSONObject;

/**
 * 才艺舞台排名Entry
 */
public class TalentShowRankEntry {

    long uid;
    long productId;
    long rank;

    public void parse(JSONObject jsonObject) {
        // A null object leaves every field at its default of 0, which is what an absent "owner"
        // yields.
        if (jsonObject == null) {
            return;
        }
        uid = jsonObject.optLong("uid");
        productId = jsonObject.optLong("productid");
        rank = jsonObject.optLong("rank");
    }

    public long getUid() {
        return uid;
    }

    public long getProductId() {
        return productId;
    }

    public long getRank() {
        return rank;
    }
}
