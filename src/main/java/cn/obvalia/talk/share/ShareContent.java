/*
 * Share payload model holding Chinese and English title and description, an avatar, a route and an
 * optional action, parsed from and written to JSON. toJson writes the text fields and writes the
 * route only when non-empty; toJsonWithAction also adds the action. The display getters prefer the
 * English text whenever it is non-empty, without checking locale, and the avatar is resolved
 * through the image manager as an avatar picture.
 */
package cn.obvalia.talk.share;

import android.text.TextUtils;

import cn.cydevex.data.picture.Picture;
import cn.cydevex.data.picture.PictureManager;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.notify.ShareLink;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareContent implements Serializable {
    private String title;
    private String titleEn;
    private String description;
    private String descriptionEn;
    private String avatar;
    private ShareLink action;
    private String route;

    public ShareContent() {
    }

    /**
     * The parameter order puts descriptionEn before description, unlike the field order; callers
     * must pass them accordingly.
     */
    public ShareContent(String title, String titleEn, String descriptionEn, String description, String avatar,
                        String route) {
        this.title = title;
        this.titleEn = titleEn;
        this.descriptionEn = descriptionEn;
        this.description = description;
        this.avatar = avatar;
        this.route = route;
    }

    public ShareContent parse(JSONObject jsonObject) {
        title = jsonObject.optString("title");
        titleEn = jsonObject.optString("title_en");
        description = jsonObject.optString("description");
        descriptionEn = jsonObject.optString("description_en");
        avatar = jsonObject.optString("avatar");
        JSONObject actionObj = jsonObject.optJSONObject("action");
        // A ShareLink is created and parsed even when the "action" key is absent.
        action = new ShareLink().parseJson(actionObj);
        route = jsonObject.optString("route");
        return this;
    }

    public void setAction(ShareLink action) {
        this.action = action;
    }

    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("title", title);
            j.put("title_en", titleEn);
            j.put("description", description);
            j.put("description_en", descriptionEn);
            j.put("avatar", this.avatar);
            // A null or empty route leaves the "route" key out of the output entirely.
            if (null != route && route.length() > 0) {
                j.put("route", route);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }

    public JSONObject toJsonWithAction() {
        JSONObject j = toJson();
        try {
            if (null != action) {
                // The action is written only here; plain toJson never includes it.
                j.put("action", action.toJson());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }

    public String getTitle() {
        return title;
    }

    public String getDisplayTitle() {
        // Example: titleEn "" returns title, while titleEn "Hi" returns "Hi" regardless of display
        // language.
        if (TextUtils.isEmpty(titleEn)) {
            return title;
        }
        return titleEn;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayDescription() {
        if (TextUtils.isEmpty(descriptionEn)) {
            return description;
        }
        return descriptionEn;
    }

    public Picture getAvatarResource() {
        // The avatar string is passed as stored, which after parse may be an empty string.
        return AppComponents.getImageManager().getResource(
                TalkApplication.getInstance(), PictureManager.Type.kAvatar, this.avatar
        );
    }

    public ShareLink getAction() {
        return action;
    }

    public String getRoute() {
        return route;
    }

}
