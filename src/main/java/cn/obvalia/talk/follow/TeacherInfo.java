/*
 * Parses a teacher entry from a server list into the base user fields plus counts such as price,
 * followers and plays. The base fields come from a nested user_info object when present, else from
 * the same object; the extra fields are always read from the top-level object.
 */
package cn.obvalia.talk.follow;

import cn.cydevex.module.account.UserInfo;

import java.io.Serializable;

import org.json.JSONObject;

/*
* 后台返回的获取老师列表中老师的信息
* eg：
* { "notecn":1,
*   "price":1,
*   "duration":60,
*   "following":1,
*   "isfollowed":true,
*   "followers":1,
*   "isblack":false,
*   "photocn":8,
*   "curriculumbuy":0,
*   "playcn":10}
* */
public class TeacherInfo extends UserInfo implements Serializable {
    private double price;           /*!< 价格 */
    private int noteCount;          /*!< 课件总数量 */
    private long duration;          /*!< 授课总时长 */
    private int followingCount;     /*!< 关注老师数 */
    private boolean followed;       /*!< 是否关注此老师 */
    private int followerCount;      /*!< 粉丝数 */
    private boolean blocked;        /*!< 是否屏蔽此老师 */
    private int photoCount;         /*!< 相册照片数 */
    private int curriculumBuyCount; /*!< 系列课购买次数 */
    private int playCount;          /*!< 直播总次数 */

    /**
     * 解析后台返回的老师Json数据
     * @param json 老师json
     * @return 解析后的老师对象
     */
    @Override
    public UserInfo fromJson(JSONObject json) {
        // Returns this same object after filling it, not a new instance.
        return parseJson(json);
    }

    /**
     * 解析后台返回的老师Json数据
     * @param json 老师json
     * @return 解析后的老师对象
     */
    public TeacherInfo parseJson(JSONObject json) {

        // For {"user_info":{...},"price":1} the user fields are read from the nested object while
        // price is still read from the outer one; json must be non-null.
        if (json.has("user_info")) {
            super.fromJson(json.optJSONObject("user_info"));
        } else {
            super.fromJson(json);
        }

        // Missing keys give 0 or false, and every call overwrites all ten fields, so a reused
        // instance keeps no values from an earlier parse.
        price = json.optDouble("price", 0.0);
        noteCount = json.optInt("notecn");
        duration = json.optLong("duration");
        followingCount = json.optInt("following", 0);
        followed = json.optBoolean("isfollowed", false);
        followerCount = json.optInt("followers", 0);
        blocked = json.optBoolean("isblack", false);
        photoCount = json.optInt("photocn");
        curriculumBuyCount = json.optInt("curriculumbuy", 0);
        playCount = json.optInt("playcn", 0);

        return this;
    }
}
