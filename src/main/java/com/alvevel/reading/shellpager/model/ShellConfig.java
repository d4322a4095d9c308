/*
 * Holds the send limits and default wish text read from a server config object; any missing count
 * key reads as 0, except the wish length, which falls back to 25.
 */
package com.alvevel.reading.shellpager.model;

import org.json.JSONObject;

public class ShellConfig {
    private int maxWishTipsLen;
    private int maxShellCount;
    private int maxPartCount;
    private String defaultWishTips;

    public void fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        defaultWishTips = jsonObject.optString("defaultwishtips");
        maxPartCount = jsonObject.optInt("maxpartcn");
        maxShellCount = jsonObject.optInt("maxshellcn");
        // Only this key has an explicit fallback, so a config without "maxwishtipslen" still caps
        // the wish at 25 characters, while missing "maxpartcn" or "maxshellcn" give 0.
        maxWishTipsLen = jsonObject.optInt("maxwishtipslen", 25);
    }

    public String getDefaultWishTips() {
        return defaultWishTips;
    }

    public int getMaxShellCount() {
        return maxShellCount;
    }

    public int getMaxPartCount() {
        return maxPartCount;
    }

    public int getMaxWishTipsLen() {
        return maxWishTipsLen;
    }
}
