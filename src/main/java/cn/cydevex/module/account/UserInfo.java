/*
 * Models a user profile that can be serialized. Instances are filled through the constructors,
 * copyFrom or fromJson and written back by toJson, which uses the same short JSON keys, such as
 * "cate", "origavatar", "rmk", "sign" and "enname". Every field except selected travels through
 * copying and JSON, so selected stays local to each instance. isSameProfile compares only the id,
 * gender, category, gov, eligible, name, remark and avatar fields. The methods at the end are
 * alternative names that delegate to the core getters.
 */
package cn.cydevex.module.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.Serializable;

import cn.cydevex.data.picture.Picture;
import cn.cydevex.data.picture.PictureManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * user's information
 */

public class UserInfo implements Serializable {
    protected long id;

    private int category;

    /**
     * originalAvatar is read from and written to the JSON key "origavatar".
     */
    protected String name, avatar, originalAvatar, enName;

    protected String signature;

    private long birthday;

    protected int gender;

    private boolean eligible;

    /**
     * Neither copyFrom nor the JSON methods carry this flag, so a copy or a parsed instance starts
     * with false.
     */
    private boolean selected;

    private String country;

    /**
     * Kept as received; getGov exposes only its low 8 bits.
     */
    private int gov;

    private String title;

    private String remark;

    private String audioBrief;

    private int audioLength;

    public UserInfo() {
        id = 0;
    }

    /**
     * 创建一个id为指定值的用户信息
     */
    public UserInfo(long id) {
        this.id = id;
    }

    public UserInfo(long id, int category) {
        this.id = id;
        this.category = category;
    }

    /**
     * 通过基本的人物信息构造一个人物信息
     */
    public UserInfo(long id, String name,
                    String avatar, String origAvatar,
                    int category) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.originalAvatar = origAvatar;
        this.category = category;
    }

    /**
     * If null is passed anyway, copyFrom returns at once and the object keeps its default zero id.
     */
    public UserInfo(@NonNull UserInfo user) {
        this.copyFrom(user);
    }

    /**
     * 用来拷贝人物信息
     */
    public void copyFrom(UserInfo user) {
        // A null source leaves every field of this instance as it was.
        if (user == null) {
            return;
        }

        // Copies all fields except selected, which this instance keeps.
        id = user.id;
        name = user.name;
        avatar = user.avatar;
        gender = user.gender;
        this.category = user.category;
        this.originalAvatar = user.originalAvatar;
        this.country = user.country;
        this.gov = user.gov;
        this.remark = user.remark;
        this.title = user.title;
        this.audioBrief = user.audioBrief;
        this.audioLength = user.audioLength;
        this.signature = user.signature;
        this.enName = user.enName;
        this.birthday = user.birthday;
        this.eligible = user.eligible;
    }

    /**
     * 使用json结构来填充人物的信息
     */
    public UserInfo fromJson(JSONObject json) {
        // A null json returns this unchanged. Otherwise every listed field is overwritten: for
        // {"id":5} the name becomes "", gender 0, eligible false and audioBrief null.
        if (null != json) {
            id = json.optLong("id");
            name = json.optString("name");
            avatar = json.optString("avatar");
            originalAvatar = json.optString("origavatar");
            gender = json.optInt("gender");
            this.category = json.optInt("cate");
            country = json.optString("country");
            remark = json.optString("rmk");
            title = json.optString("title");
            // A missing or non-numeric "gov" becomes 0.
            gov = json.optInt("gov", 0);
            audioBrief = json.optString("audiobrief", null);
            audioLength = json.optInt("audiolength");
            signature = json.optString("sign");
            enName = json.optString("enname");
            birthday = json.optLong("birthday");
            eligible = json.optBoolean("iseligible");
        }
        return this;
    }

    /**
     * 将人物的json结构输出
     */
    public JSONObject toJson() {
        // The keys mirror fromJson, so fromJson can read the output back. A null string field is
        // dropped, because put with null removes the key, and reading it back then gives ""
        // (audioBrief gives null).
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("name", name);
            obj.put("avatar", avatar);
            obj.put("gender", gender);
            obj.put("cate", this.category);
            obj.put("origavatar", this.originalAvatar);
            obj.put("country", country);
            obj.put("gov", gov);
            obj.put("rmk", remark);
            obj.put("title", title);
            obj.put("audiobrief", audioBrief);
            obj.put("audiolength", audioLength);
            obj.put("sign", signature);
            obj.put("enname", enName);
            obj.put("birthday", birthday);
            obj.put("iseligible", eligible);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @SuppressLint("WrongConstant")
    public int getGov() {
        // Keeps the low 8 bits only: 511 (0x1FF) gives 255, and -1 also gives 255.
        return gov & 0xff;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * get name with remark
     */
    public String getDisplayName() {
        // A non-empty remark takes precedence; an empty or null remark falls back to the name.
        if (TextUtils.isEmpty(remark))
            return getName();

        return remark;
    }

    public long getBirthday() {
        return birthday;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * 是否匹配指定的类型
     */
    public boolean matchesCategory(int type) {
        return (type == this.category);
    }

    public boolean isSystemUser() {
        // Only the ids 1 and 2 qualify.
        return (1L == this.id || 2L == this.id);
    }

    /**
     * @return the avatar
     */
    public String getAvatar() {
        return avatar;
    }

    public String getOriginalAvatar() {
        return originalAvatar;
    }

    /**
     * get the avatar image
     */
    public Picture loadAvatar(Context context) {
        // The image key is avatar, not originalAvatar.
        return PictureManager.getInstance().getPicture(context, PictureManager.Type.kAvatar,
                avatar);
    }

    public String getCountry() {
        return country;
    }

    /**
     * @return the isSelected
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * change the select state
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSameProfile(UserInfo other) {
        // other must be non-null. gov is compared raw rather than masked, so 0x101 and 0x001
        // differ here although getGov returns 1 for both.
        if (id != other.id
                || gender != other.gender
                || category != other.category
                || gov != other.gov
                || eligible != other.eligible) {
            return false;
        }

        // Null-safe equality: equal when both are null or when the strings match; the same pattern
        // follows for remark and avatar.
        if (name != null && !name.equals(other.name)
                || name == null && other.name != null) {
            return false;
        }

        if (remark != null && !remark.equals(other.remark)
                || remark == null && other.remark != null) {
            return false;
        }

        if (avatar != null && !avatar.equals(other.avatar)
                || avatar == null && other.avatar != null) {
            return false;
        }

        return true;
    }

    // The names the app uses for the members above.

    public long getUid() {
        return getId();
    }

    public long getUserId() {
        return getId();
    }

    public String getNickname() {
        return getName();
    }

    public String getAvatarUrl() {
        return getAvatar();
    }

    /**
     * This overload returns the loaded Picture, while getAvatar() with no argument returns the
     * avatar string.
     */
    public Picture getAvatar(Context context) {
        return loadAvatar(context);
    }

    public boolean isOfficial() {
        return isSystemUser();
    }

    /**
     * Fills this instance in place and returns it, so it behaves exactly like fromJson, including
     * doing nothing for null.
     */
    public UserInfo parse(JSONObject json) {
        return fromJson(json);
    }
}
