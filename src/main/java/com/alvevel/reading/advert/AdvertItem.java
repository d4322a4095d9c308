/*
 * Holds one advert parsed from JSON and exposes it as a TextSource, with url as the title and
 * route as the subtitle.
 */
package com.alvevel.reading.advert;

import cn.obvalia.talk.notify.TextSource;

import org.json.JSONObject;

public class AdvertItem implements TextSource{
    private String url;
    private String route;
    private String desc; // 描述
    private int state;

    public AdvertItem() {

    }

    /**
     * A null object leaves the strings null and state 0; missing keys give empty strings or 0.
     */
    public void parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        url = jsonObject.optString("url");
        route = jsonObject.optString("route");
        state = jsonObject.optInt("state");
        desc = jsonObject.optString("desc");
    }

    @Override
    public String getTitle() {
        return url;
    }

    @Override
    public String getSubtitle() {
        return route;
    }
    
    public String getDesc() {
    	return desc;
    }
}
