/*
 * A serializable snapshot of a user's VIP state read from JSON. isMonthly checks for cate 1,
 * isTimedVip checks for cate 2 with a positive expiry, and isVip is true for either. The deadline
 * is kept in seconds and converted only when getDeadlineText formats it.
 */
package com.alvevel.reading.vip.model;

import cn.cydevex.util.DateUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class VipStatus implements Serializable {
    private int cate;
    private long uid;
    private long expiry;
    private long deadline;
    private boolean send21Days;
    private boolean send7Days;
    private boolean buyYear;
    private boolean foreverVip;

    private long ut;

    /**
     * Returns this for chaining. A null input leaves every field unchanged, so a reused instance
     * keeps its earlier values.
     */
    public VipStatus parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return this;
        }
        uid = jsonObject.optLong("uid");
        cate = jsonObject.optInt("cate", 0);
        expiry = jsonObject.optLong("expiry");
        deadline = jsonObject.optLong("deadline");
        ut = jsonObject.optLong("ut");
        send7Days = jsonObject.optBoolean("issend7daysvip");
        send21Days = jsonObject.optBoolean("issend21daysvip");
        buyYear = jsonObject.optBoolean("isbuyyearvip");
        foreverVip = jsonObject.optBoolean("isforevervip");
        return this;
    }

    public long getUid() {
        return uid;
    }

    public long getExpiry() {
        return expiry;
    }

    public boolean isMonthly() {
        return cate == 1;
    }

    /**
     * cate 2 with an expiry of 0 is not a VIP here. cate 1 counts as VIP whatever the expiry is.
     */
    public boolean isTimedVip() {
        return (cate == 2) && (expiry > 0);
    }

    public boolean isVip() {
        return isTimedVip() || isMonthly();
    }

    /**
     * The seconds value is multiplied by 1000 to give the milliseconds DateUtil.format takes.
     */
    public String getDeadlineText() {
        return DateUtil.format(deadline * 1000 , "-");
    }

    public long getUt() {
        return ut;
    }

    public boolean isBuyYearVip() {
        return buyYear;
    }

    public boolean isSend7Days() {
        return send7Days;
    }

    public boolean isSend21Days() {
        return send21Days;
    }
}
