/*
 * Holds one comment parsed from a JSON object: author id, reply and creation values, text,
 * optional audio with its length, and attached images. parse fills the fields and the image list
 * and returns the same object, so calls can be chained. The author and reply user objects are set
 * separately, and when they are unset the getters build placeholder UserInfo objects. ContentKind
 * maps comment content kinds to integer codes.
 */
package cn.weldalor.message.comment;

import cn.cydevex.data.image.ImageItem;
import cn.cydevex.module.account.UserInfo;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comment's information
 */
public class PodcastComment implements Serializable {


    /**
     * comment content kind.
     */
    public enum ContentKind {
        /**
         * Each kind carries the integer code returned by getValue.
         */
        kUnKnown(0),
        kPictureBookProduct(1),
        kTopic(2),
        kParentSchool(3),
        kMiniCourse(4);

        private int value;

        ContentKind(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private long userId;        // user's id
    private long sourceId;
    private long targetId;
    private long replyTime;
    private long createTime;

    private String content;     // content message
    private String audioUrl;
    private int audioLength;

    private UserInfo user;      // Comment user info
    private UserInfo replyUser;

    private ArrayList<ImageItem> images = new ArrayList<>();

    public PodcastComment() {

    }

    // 解析评论的 json 数据
    public PodcastComment parse(JSONObject json) {
        // Null input returns null instead of this, so a chained call like new
        // PodcastComment().parse(json) yields null.
        if (json == null) {
            return null;
        }

        // 解析评论内容
        userId = json.optLong("uid");
        sourceId = json.optLong("");
        targetId = json.optLong("");
        replyTime = json.optLong("replied");
        createTime = json.optLong("");
        content = json.optString("text");
        audioUrl = json.optString("audio");
        audioLength = json.optInt("audiolen");

        // read images data
        parseImages(json.optJSONArray("image"));
        return this;
    }

    // 解析评论图片信息
    private void parseImages(JSONArray array) {
        // A null or empty array returns before the clear, so images from an earlier parse are
        // kept.
        if (array == null || array.length() <= 0) {
            return;
        }

        images.clear();

        try {
            for (int i = 0; i < array.length(); ++i) {
                // getJSONObject throws on an element that is not an object, which ends the loop;
                // images parsed before that element stay in the list.
                images.add(new ImageItem().parse(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long getUid() {
        return userId;
    }

    public long getSourceId() {
        return sourceId;
    }

    public long getReplyTime() {
        return replyTime;
    }

    public long getCreateTimeMillis() {
        // The stored value is in seconds; for example, 1500 becomes 1500000 milliseconds.
        return createTime * 1000;
    }

    public String getContent() {
        return content;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public int getAudioLength() {
        return audioLength;
    }

    public UserInfo getUser() {
        // The fallback is built from userId on every call and never stored, so each call returns a
        // new object.
        if (null == user) {
            return new UserInfo(userId);
        }
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public UserInfo getReplyUser() {
        if (null == replyUser) {
            // The fallback is rebuilt on each call and never stored.
            return new UserInfo(getReplyTime());
        }
        return replyUser;
    }

    public void setReplyUser(UserInfo replyUser) {
        this.replyUser = replyUser;
    }

    public ArrayList<ImageItem> getImages() {
        // Returns the live list, so changes made by callers change this comment's images.
        return images;
    }
}
