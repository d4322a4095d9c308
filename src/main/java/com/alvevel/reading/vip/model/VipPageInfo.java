/*
 * A serializable model for one item of the VIP equity list. parse copies the titles, description,
 * route, top picture and an etag value from JSON. It also hands the nested "urlv3" object to a
 * VipUrlInfo, whose origin URL getOriginUrl exposes. A null object leaves everything unset.
 */
package com.alvevel.reading.vip.model;

import java.io.Serializable;

import org.json.JSONObject;

public class VipPageInfo implements Serializable {
    private final VipUrlInfo urlInfo = new VipUrlInfo();
    private String bigTitle;
    private String desc;
    private String route;
    private String title;
    private String topPicUrl;
    private String topDesc;
    private int etag;

    public void parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        bigTitle = jsonObject.optString("bigtitle");
        // A missing "urlv3" leaves urlInfo's fields null, so getOriginUrl then returns null rather
        // than "".
        JSONObject json = jsonObject.optJSONObject("urlv3");
        urlInfo.parse(json);
        topPicUrl = jsonObject.optString("toppicurl");
        route = jsonObject.optString("route");
        desc = jsonObject.optString("desc");
        title = jsonObject.optString("title");
        topDesc = jsonObject.optString("topdesc");
        etag = jsonObject.optInt("etag");
    }

    public String getBigTitle() {
        return bigTitle;
    }

    public String getDesc() {
        return desc;
    }

    public String getOriginUrl() {
        return urlInfo.getOrigin();
    }

    public String getRoute() {
        return route;
    }

    /**
     * etag is read with optInt, so an absent value gives 0 and this returns false.
     */
    public boolean isEtagOne () {
        return etag == 1;
    }

    /**
     * A non-static inner class, so each instance keeps a reference to its VipPageInfo. Both
     * classes are Serializable, so serializing the outer object also carries this one.
     */
    private class VipUrlInfo implements Serializable {
        private String tiny;
        private String origin;

        public void parse(JSONObject jsonObject) {
            if (jsonObject == null) {
                return;
            }
            tiny = jsonObject.optString("tiny");
            origin = jsonObject.optString("origin");
        }

        public String getOrigin() {
            return origin;
        }
    }
}
