/*
 * Extends UserInfo with profile counters, flags and nested records, all filled from one JSON
 * object by parseDetail, which fromJson also routes to. The nested ExpInfo, LevelInfo, UserLevel,
 * SignInfo and VipStatus objects are created once and parsed in place, so their getters return the
 * same instances across parses. The group list is set separately through setGroups, and the last
 * few methods are aliases over fields here and in UserInfo.
 */
package com.alvevel.reading.user.profile;

import cn.cydevex.module.account.UserInfo;
import cn.weldalor.model.GroupInfo;

import com.alvevel.reading.achievement.data.ExpInfo;
import com.alvevel.reading.achievement.data.LevelInfo;
import com.alvevel.reading.achievement.data.UserLevel;
import com.alvevel.reading.vip.model.VipStatus;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class UserProfileDetail extends UserInfo implements Serializable{

  private int collectCount;
  private int productCount;
  private int liveCount;
  private int selfLiveCount;
  private int fansCount;
  private int followCount;
  private int likeCount;
  private int playCount;
  private int photoCount;

  private int scoreDays;

  private boolean following;
  /**
   * These references never change; parseDetail updates the objects in place.
   */
  private final ExpInfo achievements = new ExpInfo();
  private final LevelInfo flowers = new LevelInfo();
  private final UserLevel levels = new UserLevel();
  private final SignInfo signInfo = new SignInfo();
  private int userLevel;
  private int classCount;
  private int sellCount;
  private boolean blacklisted;
  private boolean bindWechat;
  private boolean officialKid;
  private boolean schoolTeacher;
  private final VipStatus vipInfo = new VipStatus();

  /**
   * Starts empty and is replaced only by setGroups; parseDetail leaves it alone, so a reparse
   * keeps the old groups.
   */
  private ArrayList<GroupInfo> groups = new ArrayList<>();

  public String getPhotoCountLabel() {
    // The label shows one more than photoCount, capped: photoCount 0 gives "1", 98 gives "99", 99
    // gives "99+", and -1 or lower gives "0".
    int n = this.photoCount + 1;
    if (n <= 0) {
      return "0";
    }
    if (n > 99) {
      return "99+";
    }
    return n + "";
  }

  @Override
  public UserInfo fromJson(JSONObject jsonObject) {
    // Routes base parsing to parseDetail, so fromJson on this type also fills the profile fields.
    return parseDetail(jsonObject);
  }

  public UserProfileDetail parseDetail(JSONObject jsonObject) {
    // Base fields come from a nested userinfo object when present, else from the top level; the
    // fields below are always read from the top level.
    if (jsonObject.has("userinfo")) {
      super.fromJson(jsonObject.optJSONObject("userinfo"));
    } else {
      super.fromJson(jsonObject);
    }
    // optInt and optBoolean give 0 and false for missing keys, so a reparse resets any field
    // absent from the new JSON, including values set through setFollowing or setBlacklisted.
    this.collectCount = jsonObject.optInt("colleccount");
    this.productCount = jsonObject.optInt("productcount");
    this.liveCount = jsonObject.optInt("livecn");
    this.selfLiveCount = jsonObject.optInt("selflivecn");
    this.fansCount = jsonObject.optInt("fanscount");
    this.followCount = jsonObject.optInt("followcount");
    this.playCount = jsonObject.optInt("playcount");
    this.likeCount = jsonObject.optInt("likecount");
    this.following = jsonObject.optBoolean("isfollow");
    this.photoCount = jsonObject.optInt("photocount");
    this.classCount = jsonObject.optInt("classcount");
    this.scoreDays = jsonObject.optInt("scoredays");
    this.userLevel = jsonObject.optInt("userlevel");
    this.blacklisted = jsonObject.optBoolean("isblack", false);
    this.bindWechat = jsonObject.optBoolean("isbindwechat");
    this.sellCount = jsonObject.optInt("sellcn");
    this.officialKid = jsonObject.optBoolean("isofficialkid");
    this.schoolTeacher = jsonObject.optBoolean("isschoolteacher");

    // Each nested block is read with optJSONObject, so a missing block hands null to its parser.
    JSONObject signObj = jsonObject.optJSONObject("signstaticinfo");
    this.signInfo.parse(signObj);

    JSONObject expObj = jsonObject.optJSONObject("expinfo");
    this.achievements.parseJson(expObj);

    JSONObject flowerObj = jsonObject.optJSONObject("flowerinfo");
    this.flowers.parseJson(flowerObj);

    JSONObject levelObj = jsonObject.optJSONObject("levelinfo");
    this.levels.parseJson(levelObj);

    JSONObject vipObj = jsonObject.optJSONObject("vipinfo");
    this.vipInfo.parse(vipObj);

    return this;
  }

  public int getProductCount() {
    return productCount;
  }

  public int getLiveCount() {
    return liveCount;
  }

  public int getSelfLiveCount() {
    return selfLiveCount;
  }

  public int getCollectCount() {
    return collectCount;
  }

  public int getFansCount() {
    return fansCount;
  }

  /**
   * Changes the count locally; the next parseDetail overwrites it.
   */
  public void setFansCount(int fansCount) { this.fansCount = fansCount; }

  public int getFollowCount() {
    return followCount;
  }

  public boolean isFollowing() {
    return following;
  }

  public void setFollowing(boolean following) {
    this.following = following;
  }

  public ExpInfo getAchievements() {
    return achievements;
  }

  public LevelInfo getFlowers() {
    return flowers;
  }

  public UserLevel getLevels() {
    return levels;
  }

  public int getClassCount() {
    return classCount;
  }

  public int getSellCount() {
    return sellCount;
  }

  public int getScoreDays() {
    return scoreDays;
  }

  public ArrayList<GroupInfo> getGroups() {
    return groups;
  }

  public void setGroups(ArrayList<GroupInfo> groups) {
    // Keeps the caller's list itself, so later changes to it show through getGroups.
    this.groups = groups;
  }

  public boolean isBlacklisted() {
    return blacklisted;
  }

  public void setBlacklisted(boolean blacklisted) {
    this.blacklisted = blacklisted;
  }

  public boolean isBindWechat() {
    return bindWechat;
  }

  public boolean isOfficialKid() {
    return officialKid;
  }

  public boolean isSchoolTeacher() {
    return schoolTeacher;
  }

  public VipStatus getVipInfo() {
    return vipInfo;
  }

  // Names the screens use for the members above and in UserInfo.

  public boolean isWechatBound() {
    return isBindWechat();
  }

  /** Seconds, as the server sends it. */
  public long getBirthTime() {
    return getBirthday();
  }

  /** The account kind ("gov"); 3 is a verified account, shown with the V badge. */
  public int getRole() {
    return getGov();
  }

  public int getUserType() {
    // Same gov value as getRole.
    return getGov();
  }

  /** The user's published products; the new-user guides show only while it is 0. */
  public int getCount() {
    // Same value as getProductCount.
    return productCount;
  }
}
