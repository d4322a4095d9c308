package cn.cydevex.data.picture;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

import cn.cydevex.module.account.UserInfo;

/**
 * One photo of a user's album, as listed by /media/photo/get:
 * {"id": photo id, "owner": user id, "tiny": url, "origin": url}. The album page also shows the
 * owner's avatar as a photo with id 0, and the "add" cell as an empty one (user id 0).
 */
public class PhotoItem {
    private long id;
    private long userId;
    private String tiny = "";
    private String origin = "";

    /** The empty "add photo" cell. */
    public PhotoItem() {
    }

    /** The owner's avatar shown as the album's first photo. */
    public PhotoItem(UserInfo account) {
        userId = account.getId();
        tiny = account.getAvatar();
        origin = TextUtils.isEmpty(account.getOriginalAvatar()) ? tiny : account.getOriginalAvatar();
    }

    public PhotoItem parse(JSONObject json) {
        id = json.optLong("id");
        userId = json.optLong("owner");
        tiny = json.optString("tiny");
        origin = json.optString("origin");
        return this;
    }

    public long getId() {
        return id;
    }

    public long getPhotoId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    /** The thumbnail, for the grid. */
    public Picture getPictureUrl(Context context) {
        return PictureManager.getInstance().getPicture(context, PictureManager.Type.kOrdinaryUri,
                TextUtils.isEmpty(tiny) ? origin : tiny);
    }

    /** The original, for the full-screen viewer. */
    public Picture getPictureData(Context context) {
        return PictureManager.getInstance().getPicture(context, PictureManager.Type.kOrdinaryUri, origin);
    }
}
