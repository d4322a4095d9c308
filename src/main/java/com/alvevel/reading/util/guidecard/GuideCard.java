package com.alvevel.reading.util.guidecard;

import org.json.JSONObject;

public class GuideCard {
    private String pic;
    private String desc;
    private String title;
    private String route;
    private String buttonText;
    // The home message card (/ugc/picturebook/message/get) is a guide card too, with these besides.
    private long id;
    private String icon;
    private String content;
    private boolean keepAfterClick;
    private boolean needReport;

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
        id = json.optLong("msgid");
        icon = json.optString("icon");
        content = json.optString("content");
        keepAfterClick = json.optBoolean("iskeep");
        needReport = json.optBoolean("isreport");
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

    /** The message id the click report sends; 0 or less for no message. */
    public long getId() {
        return id;
    }

    public String getIcon() {
        return icon;
    }

    public String getContent() {
        return content;
    }

    /** True when the card stays shown after a click. */
    public boolean keepAfterClick() {
        return keepAfterClick;
    }

    /** True when a click is reported to the server. */
    public boolean needReport() {
        return needReport;
    }
}
