/*
 * Home page card model read from and written to JSON. parse maps keys to fields with fallbacks:
 * "avatar" stands in for an empty "image_url", "description" for an empty "share_description", and
 * the large card for a missing or unknown "show_type". buildJson writes each fallback pair under
 * both keys so the output parses back to the same values, and toJson adds the action when one is
 * set. getDisplayTitle picks the English title only for non-Chinese display and only when it is
 * non-empty.
 */
package cn.obvalia.talk.share;

import android.text.TextUtils;

import cn.cydevex.util.DisplayUtil;
import cn.obvalia.talk.notify.ShareLink;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页卡片
 */
public class HomeCard implements Serializable {

    private String title;
    private String imageUrl;
    private String url;
    private ShareLink action;
    private String titleEn;
    private String shareTitle;
    private String shareDescription;
    /**
     * Null only on a card built by a constructor and not yet given a type; buildJson then writes
     * the large card value.
     */
    private HomeCard.CardType showType;
    private String shareImage;
    private String route;

    public HomeCard() {
    }

    public HomeCard(String title, String titleEn, String imageUrl, String url, String shareTitle, String route,
                    String shareDescription, String shareImage) {
        this.title = title;
        this.titleEn = titleEn;
        this.imageUrl = imageUrl;
        this.url = url;
        this.shareTitle = shareTitle;
        this.shareDescription = shareDescription;
        this.shareImage = shareImage;
        this.route = route;
    }

    public HomeCard parse(JSONObject jsonObject) {
        title = jsonObject.optString("title");
        titleEn = jsonObject.optString("title_en");
        imageUrl = jsonObject.optString("image_url");
        // Example: {"avatar":"a.png"} with no "image_url" gives imageUrl "a.png".
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = jsonObject.optString("avatar");
        }
        url = jsonObject.optString("url");
        shareTitle = jsonObject.optString("share_title");
        shareDescription = jsonObject.optString("share_description");
        if (TextUtils.isEmpty(shareDescription)) {
            shareDescription = jsonObject.optString("description");
        }
        shareImage = jsonObject.optString("share_image");
        // A missing "show_type" defaults to 1, and an unknown number such as 3 also maps to
        // kLargeCard through fromValue.
        showType = CardType.fromValue(jsonObject.optInt("show_type", CardType.kLargeCard.getValue()));
        JSONObject actionObj = jsonObject.optJSONObject("action");
        action = new ShareLink().parseJson(actionObj);
        route = jsonObject.optString("route");
        return this;
    }


    private JSONObject buildJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", title);
            jsonObject.put("title_en", titleEn);
            jsonObject.put("image_url", imageUrl);
            // Written under both keys to match the fallback in parse.
            jsonObject.put("avatar", imageUrl);

            jsonObject.put("url", url);
            jsonObject.put("share_title", shareTitle);
            jsonObject.put("share_description", shareDescription);
            // Same mirroring as "avatar", for the description fallback in parse.
            jsonObject.put("description", shareDescription);
            jsonObject.put("share_image", shareImage);
            jsonObject.put("route", route);
            jsonObject.put("show_type", showType == null ? CardType.kLargeCard.getValue() : showType.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = buildJson();
        try {
            if (action != null) {
                // The action is added only here, so buildJson alone produces JSON without it.
                jsonObject.put("action", action.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getDisplayTitle() {
        if (DisplayUtil.isChinese()) {
            return title;
        } else {
            // A null or empty English title falls back to title; Chinese display always returns
            // title.
            if (null != titleEn && titleEn.length() > 0) {
                return titleEn;
            }
        }
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareDescription() {
        return shareDescription;
    }

    public ShareLink getAction() {
        return action;
    }

    public void setAction(ShareLink action) {
        this.action = action;
    }

    public String getShareImage() {
        return shareImage;
    }

    public HomeCard.CardType getShowType() {
        return showType;
    }

    public void setShowType(HomeCard.CardType showType) {
        this.showType = showType;
    }

    public String getRoute() {
        return route;
    }

    public enum CardType {

        /**
         * These numbers are the "show_type" codes read and written in JSON.
         */
        kLargeCard(1),
        kSmallCard(2);

        private final int value;

        private CardType(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants; any unmatched value, for example 0 or 3, gives
         * kLargeCard, the same as the parse default.
         */
        public static HomeCard.CardType fromValue(int value) {
            for (HomeCard.CardType type : HomeCard.CardType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return HomeCard.CardType.kLargeCard;
        }

        public int getValue() {
            return value;
        }
    }

}
