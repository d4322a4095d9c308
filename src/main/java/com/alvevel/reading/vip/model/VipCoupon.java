/*
 * A plain holder for a VIP coupon. parse fills the price, end date and texts from JSON, with
 * missing keys becoming 0 or "" and a null object leaving every field untouched. The route is set
 * separately through setRoute because VipApi.fetchCoupon reads it from a different response
 * object.
 */
package com.alvevel.reading.vip.model;

import org.json.JSONObject;

public class VipCoupon {
    String title;
    String subtitle;
    String desc;
    long price;
    String endDate;
    String route;

    public void parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        price = jsonObject.optLong("price");
        endDate = jsonObject.optString("enddate");
        title = jsonObject.optString("title");
        subtitle = jsonObject.optString("subtitle");
        desc = jsonObject.optString("desc");
    }

    public String getTitle() {
        return title;
    }

    public long getPrice() {
        return price;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDesc() {
        return desc;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }
}
