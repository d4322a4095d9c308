/*
 * Holds one period of the talent-show list, parsed from an "info" object. The item count is not in
 * the JSON; the loader sets it to the number of products it read for that period.
 */
package com.alvevel.reading.talentshow.rank;

import org.json.JSONObject;

public class TalentShowPeriod {

    /**
     * 期
     */
    private long period;

    private int itemCount;

    private long ct;

    private long flag;

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(final int itemCount) {
        this.itemCount = itemCount;
    }

    public long getPeriod() {
        return period;
    }

    public long getCt() {
        return ct;
    }

    /**
     * Missing keys read as 0 through optLong.
     */
    public void parse(JSONObject jsonObject) {
        period = jsonObject.optLong("period");
        ct = jsonObject.optLong("ct");
        flag = jsonObject.optLong("flag");
    }
}
