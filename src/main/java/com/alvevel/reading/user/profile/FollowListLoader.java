/*
 * Pages a user's follow or fan list through the ApiListLoader base and keeps per-uid side tables
 * for the list view. parseExtra fills usersById and vipInfos from the response's ext block, while
 * parse maps each list entry to its UserInfo by uid and records the entry's ct and ismutual
 * values. An entry resolves to a user only if that uid's user was already stored from ext. The
 * public getters then answer per-uid questions.
 */
package com.alvevel.reading.user.profile;

import android.annotation.SuppressLint;
import android.support.v4.util.LongSparseArray;

import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.notify.ApiListLoader;

import com.alvevel.reading.vip.model.VipStatus;

import java.util.HashMap;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class FollowListLoader extends ApiListLoader {

  /**
   * All four tables are keyed by uid, and nothing here clears them, so entries from earlier pages
   * stay.
   */
  @SuppressLint("UseSparseArrays") private final HashMap<Long, Long> createTimes = new HashMap<>();
  @SuppressLint("UseSparseArrays") private final HashMap<Long, Boolean> mutualFlags = new HashMap<>();
  @SuppressLint("UseSparseArrays") private final HashMap<Long, UserInfo> usersById = new HashMap<>();
  private final LongSparseArray<VipStatus> vipInfos = new LongSparseArray<>();

  private final long ownerUid;
  private final FollowListType listType;

  public FollowListLoader(long uid, FollowListType type) {
    this.ownerUid = uid;
    this.listType = type;
  }

  @Override
  protected String getPath() {
    // Only the fans type selects the fans endpoint; every other type uses the follow endpoint.
    if (listType == FollowListType.FollowListTypeFans) {
      return "/base/follow/fans/list";
    }
    return "/base/follow/follow/list";
  }

  @Override
  @SneakyThrows
  protected void fillParams(JSONObject params) {
    super.fillParams(params);
    // Added after the base parameters, so this owner value replaces any owner key set earlier.
    params.put("owner", ownerUid);
  }

  @Override
  protected Object parse(JSONObject jsonObject) {
    return parseItem(jsonObject);
  }

  /**
   * Records ct and ismutual before the lookup, so getCreateTime and isMutual have data even when
   * no user matches; returns null for a uid not in usersById, and missing fields read as 0 or
   * false.
   */
  protected UserInfo parseItem(JSONObject jsonObject) {
    long uid = jsonObject.optLong("uid");
    long ct = jsonObject.optLong("ct");
    boolean isMutual = jsonObject.optBoolean("ismutual");
    mutualFlags.put(uid, isMutual);
    createTimes.put(uid, ct);
    for (UserInfo user : usersById.values()) {
      if (user.getId() == uid) {
        return user;
      }
    }
    return null;
  }

  @Override
  protected void parseExtra(JSONObject extJsonObj) {
    super.parseExtra(extJsonObj);
    JSONArray userArray = extJsonObj.optJSONArray("users");
    int s = 0;
    if (userArray != null) {
      int n = userArray.length();
      for (int i = s; i < n; i++) {
        JSONObject userJsonObj = userArray.optJSONObject(i);
        if (userJsonObj != null) {
          // The key comes from the JSON id field, not the parsed UserInfo; a repeated id keeps the
          // last user.
          long uid = userJsonObj.optLong("id");
          UserInfo user = new UserInfo().fromJson(userJsonObj);
          usersById.put(uid, user);
        }
      }
    }

    JSONArray vipStatusArray = extJsonObj.optJSONArray("vipinfos");
    if (vipStatusArray != null) {
      for (int i = 0; i < vipStatusArray.length(); i++) {
        VipStatus vipStatus = new VipStatus();
        vipStatus.parse(vipStatusArray.optJSONObject(i));
        // Stored under the uid the parsed status reports; a repeated uid keeps the last status.
        vipInfos.put(vipStatus.getUid(), vipStatus);
      }
    }
  }

  public boolean isVip(long uid) {
    VipStatus vipStatus = vipInfos.get(uid);
    // False both when no status arrived for uid and when the status is not VIP.
    return vipStatus != null && vipStatus.isVip();
  }

  public long getCreateTime(long uid) {
    return createTimes.get(uid);
  }

  public void removeUser(UserInfo user) {
    items.remove(user);
  }

  public void addUser(UserInfo user) {
    // Index 0 puts the added user at the top of the list.
    items.add(0, user);
  }

  public boolean isMutual(long uid) {
    // A uid never seen in a list entry reports false.
    if (mutualFlags.containsKey(uid)) {
      return mutualFlags.get(uid);
    }
    return false;
  }

  public enum FollowListType {
    FollowListTypeFollow(0),
    FollowListTypeFans(1);

    private final int code;

    FollowListType(int code) {
      this.code = code;
    }

    public static FollowListType fromCode(int code) {
      for (FollowListType type : FollowListType.values()) {
        if (type.getCode() == code) {
          return type;
        }
      }
      // Unknown codes fall back to the follow type, e.g. fromCode(5) gives FollowListTypeFollow.
      return FollowListTypeFollow;
    }

    public int getCode() {
      return code;
    }
  }

}
