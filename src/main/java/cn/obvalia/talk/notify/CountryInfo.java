/*
 * Holds one country entry parsed from JSON and loads its icon through the shared picture manager.
 */
package cn.obvalia.talk.notify;

import android.text.TextUtils;

import cn.cydevex.data.picture.Picture;
import cn.cydevex.data.picture.PictureManager;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;

import java.io.Serializable;

import org.json.JSONObject;

public class CountryInfo implements Serializable {

    private String code;
    private String country;
    private String countryCn;
    private String imageUrl;
    private String domain;

    /**
     * Each name field takes its first key when present and otherwise the alternate key. For
     * example, {"area":"A"} gives code "A"; if both keys are absent, optString yields an empty
     * string. Returns this so the call can be chained.
     */
    public CountryInfo parseJson(JSONObject jsonCountry) {
        if (jsonCountry.has("code")) {
            code = jsonCountry.optString("code");
        } else {
            code = jsonCountry.optString("area");
        }

        if (jsonCountry.has("country")) {
            country= jsonCountry.optString("country");
        } else {
            country = jsonCountry.optString("english");
        }

        if (jsonCountry.has("countrycn")) {
            countryCn = jsonCountry.optString("countrycn");
        } else {
            countryCn = jsonCountry.optString("chinese");
        }


        imageUrl = jsonCountry.optString("jack");
        domain = jsonCountry.optString("domain");

        return this;
    }

    public Picture loadIcon() {
        // An empty or null URL means no icon, so callers must handle a null result.
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }

        return AppComponents.getImageManager().getPicture(TalkApplication.getInstance(),
                PictureManager.Type.kOrdinaryUri, imageUrl);
    }

    public String getDomain() {
        return domain;
    }

    public String getCode() {
        return code;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCn() {
        return countryCn;
    }
}
