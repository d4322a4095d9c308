/*
 * Models one moment: author uid, id, text, media URLs and lengths, counters, flags and pictures,
 * filled from a JSON object by parse. List loaders parse each item and then attach the author from
 * their user caches. The UI adjusts counters and flags locally through the increase, decrease and
 * set methods. toShareContent turns the moment into share data using the attached author.
 */
package cn.obvalia.talk.ui.moments.model;

import android.text.TextUtils;

import cn.cydevex.data.image.ImageItem;
import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.notify.ShareLink;
import cn.obvalia.talk.share.ShareContent;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Moment implements Serializable {
    private long uid;
    private long momentId = 0L;
    private int playCount;
    private int replyCount;
    private int shareCount;
    private int likeCount;
    private String title;
    private String content;
    private boolean followed;
    private boolean liked;
    private UserInfo author;
    private ArrayList<ImageItem> pictures;
    private String audioUrl;
    private String videoUrl;
    private String coverUrl;
    private int audioLength;
    private int videoLength;
    private MomentType type;
    private long timestamp;
    private String route;
    private int status;
    private int display;

    public Moment() {
    }

    /**
     * Returns null for null input. Keys read with the current field as fallback keep the old value
     * when absent, so parsing onto an existing moment merges. The others (isfollow, ltype, route,
     * video, cover, sharecn, status, disp) reset to false, kUnknown, an empty string or 0.
     */
    public Moment parse(JSONObject js) {
        if(js == null) {
            return null;
        } else {
            this.uid = js.optLong("uid", this.uid);
            this.momentId = js.optLong("", this.momentId);
            this.title = js.optString("title", this.title);
            this.content = js.optString("text", this.content);
            this.audioUrl = js.optString("audio", this.audioUrl);
            this.audioLength = js.optInt("audiolen", this.audioLength);
            this.videoLength = js.optInt("videolen", this.videoLength);
            this.timestamp = js.optLong("", this.timestamp);
            this.replyCount = js.optInt("replycn", this.replyCount);
            this.playCount = js.optInt("play", this.playCount);
            this.likeCount = js.optInt("likecn", this.likeCount);
            this.followed = js.optBoolean("isfollow");
            this.liked = js.optBoolean("islike", this.liked);
            // A missing ltype reads as 0 and maps to kUnknown; an unlisted value such as 7 maps to
            // kAudio through fromValue.
            this.type = MomentType.fromValue(js.optInt("ltype"));
            this.route = js.optString("route");
            // pictures is only touched when the key exists, so an absent key keeps any earlier
            // list.
            if(js.has("pictures")) {
                JSONArray jsonPics = js.optJSONArray("pictures");
                this.parsePictures(jsonPics);
            }

            this.videoUrl = js.optString("video");
            this.coverUrl = js.optString("cover");
            this.shareCount = js.optInt("sharecn");
            this.status = js.optInt("status");
            this.display = js.optInt("disp");
            return this;
        }
    }

    /**
     * A null or empty array leaves pictures as it was. On a JSONException, such as a non-object
     * entry, the pictures parsed before it stay in the new list and the rest are dropped.
     */
    private void parsePictures(JSONArray jsonPics) {
        if(jsonPics != null && jsonPics.length() > 0) {
            this.pictures = new ArrayList<>();

            try {
                for(int i = 0; i < jsonPics.length(); ++i) {
                    ImageItem pic = (new ImageItem()).parse(jsonPics.getJSONObject(i));
                    this.pictures.add(pic);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public long getUid() {
        return this.uid;
    }

    public long getId() {
        return this.momentId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getContent() {
        return this.content;
    }

    public String getRoute() {
        return this.route;
    }

    public String getAudioUrl() {
        return this.audioUrl;
    }

    public int getAudioLength() {
        return this.audioLength;
    }

    public ArrayList<ImageItem> getPictures() {
        return this.pictures;
    }

    public long getTimestamp() {
        // The stored value is in seconds and is returned in milliseconds, so 60 becomes 60000.
        return this.timestamp * 1000L;
    }

    public int getReplyCount() {
        return this.replyCount;
    }

    public int getPlayCount() {
        return this.playCount;
    }

    public boolean isFollowed() {
        return this.followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    public UserInfo getAuthor() {
        return this.author;
    }

    public void setAuthor(UserInfo author) {
        this.author = author;
    }

    public void increaseReplyCount() {
        ++this.replyCount;
    }

    public void decreaseReplyCount() {
        --this.replyCount;
    }

    public void increasePlayCount() {
        ++this.playCount;
    }

    public MomentType getType() {
        return this.type;
    }

    public String getVideoUrl() {
        return this.videoUrl;
    }

    public String getCoverUrl() {
        return this.coverUrl;
    }

    public int getLikeCount() {
        return this.likeCount;
    }

    public int getVideoLength() {
        return this.videoLength;
    }

    public boolean isLiked() {
        return this.liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    /**
     * These counters change only this local object; nothing here sends the change anywhere.
     */
    public void increaseLikeCount() {
        ++this.likeCount;
    }

    public void decreaseLikeCount() {
        --this.likeCount;
    }

    public int getShareCount() {
        return this.shareCount;
    }

    public void increaseShareCount() {
        ++this.shareCount;
    }

    public boolean isPublished() {
        return this.status == 2;
    }

    public boolean isHidden() {
        return this.display == 10;
    }

    /**
     * Falls back to the content when the title is null or empty. The author must be set
     * beforehand, since its name and avatar are read without a null check.
     */
    public ShareContent toShareContent() {
        String title = this.getTitle();
        if(TextUtils.isEmpty(title)) {
            title = this.getContent();
        }

        ShareContent shareContent = new ShareContent(this.getAuthor().getName() + "", this.getAuthor().getName() + "\'s Grow Up", title, title, this.getAuthor().getAvatar(), "");
        shareContent.setAction(new ShareLink(ShareLink.ShareType.kSharePodcast.getValue(), "", this.getId()));
        return shareContent;
    }

    public static enum MomentType {
        kUnknown(0),
        kAudio(1),
        kVideo(2),
        kArticle(3),
        kPictureBook(4);

        private final int value;

        private MomentType(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants by numeric value; no match returns getDefault, which is
         * kAudio rather than kUnknown.
         */
        public static MomentType fromValue(int value) {
            for(MomentType type : values()) {
                if(type.getValue() == value) {
                    return type;
                }
            }

            return getDefault();
        }

        public static MomentType getDefault() {
            return kAudio;
        }

        public int getValue() {
            return this.value;
        }
    }
}
