/*
 * Holds a promotion entry (action, image URL and route) read from the online config's splash
 * action and reloads it whenever the config changes, having registered itself as a config listener
 * in the constructor. Each reload that finds a config object starts the image download at once;
 * without one, all three fields are cleared. ensureLoaded reports whether the image is ready and
 * otherwise starts fetching it.
 */
package cn.obvalia.talk.notify;

import android.text.TextUtils;

import cn.cydevex.data.picture.Picture;
import cn.cydevex.data.picture.PictureManager;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.OnlineConfig;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 主页，签到右-固定描叙也
 */
public class PromotionEntry implements
        OnlineConfig.ConfigListener, Serializable {
    private ShareLink action;
    private String imageUrl;
    private String route;

    public PromotionEntry() {
        AppComponents.getOnlineConfig().addListener(this);
        reload();
    }

    private void reload() {
        JSONObject jsonObject = AppComponents.getOnlineConfig().getSplashAction();
        if (jsonObject != null) {
            action = new ShareLink().parseJson(jsonObject);
            imageUrl = jsonObject.optString("image_url");
            route = jsonObject.optString("route");
            // Starts the image download as soon as a new config arrives, so the picture may be
            // ready by the time it is shown.
            this.ensureLoaded();
        } else {
            action = null;
            imageUrl = null;
            route = null;
        }
    }

    /**
     * @return 所图片是否可用
     */
    public boolean ensureLoaded() {
        // Null when imageUrl is empty, in which case false is returned and nothing is downloaded.
        Picture resource = getImageResource();
        if (resource != null) {
            if (resource.isDownloaded()) {
                return true;
            } else {
                //如果图片未加载，开始加载
                resource.download(TalkApplication.getInstance(), false);
            }
        }
        // Also false right after a download starts; a caller checks again later to learn when the
        // image is ready.
        return false;
    }

    /**
     * @return 路由
     */
    public String getRoute() {
        return route;
    }

    /**
     * @return 福利图片
     */
    public Picture getImageResource() {
        Picture picture = null;
        // optString yields an empty string for a missing "image_url", so this check also covers an
        // absent key.
        if (!TextUtils.isEmpty(imageUrl)) {
            picture = AppComponents.getImageManager().getResource(
                    TalkApplication.getInstance(),
                    PictureManager.Type.kOrdinaryUri, imageUrl
            );
        }
        return picture;
    }

    @Override
    public void onConfigChanged() {
        reload();
    }

}
