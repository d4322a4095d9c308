package com.alvevel.reading.util.guidecard;

import org.json.JSONObject;

public class GuideCard {
    private String pic;
    private String desc;
    private String title;
    private String route;
    private String buttonText;

    /**
     * A null object leaves every field null, and missing keys become "". The server key for
     * buttonText is "buttontext".
     */
    public void parse(JSONObject json) {
        if (json == null) {
            return;
        }

        pic = json.optString("pic");
        desc = json.optString("desc");
        title = json.optString("title");
        route = json.optString("route");
        buttonText = json.optString("buttontext");
    }

    public String getPic() {
        return pic;
    }

    public String getDesc() {
        return desc;
    }

    public String getRoute() {
        return route;
    }

    public String getButtonText() {
        return buttonText;
    }
}
