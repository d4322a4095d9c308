/*
 * Static wrappers for two referral requests. fetchReferReward reads the referrer's uid and code
 * from ent, looks that uid up among the users listed in ext, and reports the matching UserInfo
 * with the code; bindReferCode submits a code and reports the server's message, button text and
 * route. Each reports success or failure through its own callback, and a null callback is allowed.
 */
package com.alvevel.reading.user.profile;

import android.support.v4.util.LongSparseArray;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferralRequests {

  public static void fetchReferReward(final ReferralRewardCallback callback) {
    JSONObject params = new JSONObject();
    ApiHelper.sendRequest("/specialoffer/user/refer", params, new HttpTask.OnTaskFinishListener() {
      @Override
      public void onTaskFinish(HttpTask httpTask) {
        if (httpTask.result.success) {
          UserInfo referrer = null;
          // Defaults: without an ent block the reward callback still fires, with a null referrer
          // and an empty code.
          String keepUrl = "";
          LongSparseArray<UserInfo> userInfos = new LongSparseArray<>();

          JSONObject entJsonObj = httpTask.result.data.optJSONObject("ent");
          JSONObject extJsonObj = httpTask.result.data.optJSONObject("ext");
          long referUid = 0;
          if (entJsonObj != null) {
            referUid = entJsonObj.optLong("uid");
            // The ent code field is what the callback receives as keepUrl.
            keepUrl = entJsonObj.optString("code");
          }

          // A uid of 0, from a missing ent or missing uid, skips the user lookup and leaves
          // referrer null.
          if (referUid != 0) {
            JSONArray userArray = null;
            if (extJsonObj != null) {
              userArray = extJsonObj.optJSONArray("users");
            }

            if (userArray != null && userArray.length() > 0) {
              for (int i = 0; i < userArray.length(); i++) {
                Logger.info("user" + userArray.optJSONObject(i));
                UserInfo userInfo = new UserInfo().fromJson(userArray.optJSONObject(i));
                // Keyed by the parsed id, so a duplicate id keeps the last user.
                userInfos.put(userInfo.getId(), userInfo);
              }
            }

            // Null when no listed user has referUid, e.g. referUid 42 with users 7 and 9 gives
            // null.
            referrer = userInfos.get(referUid);
          }

          if (callback != null) {
            callback.onRewardLoaded(referrer, keepUrl);
          }
        } else {
          if (callback != null) {
            callback.onError(httpTask.result.getErrorMessage());
          }
        }
      }
    });
  }

  public static void bindReferCode(String code, final ReferralBindCallback callback) {
    JSONObject params = new JSONObject();
    try {
      params.put("code", code);
    } catch (JSONException e) {
      // On a JSONException the code is left out and the request is still sent.
      e.printStackTrace();
    }
    ApiHelper.sendRequest("/specialoffer/set/refer", params, new HttpTask.OnTaskFinishListener() {
      @Override
      public void onTaskFinish(HttpTask httpTask) {
        if (httpTask.result.success) {
          JSONObject entJsonObj = httpTask.result.data.optJSONObject("ent");
          JSONObject extJsonObj = httpTask.result.data.optJSONObject("ext");
          // A success without ent becomes an error with a fixed message, so onBound is only
          // reached with ent present.
          if (entJsonObj == null) {
            if (callback != null) {
              callback.onError("empty entity");
            }
            return;
          }
          // Missing fields arrive as empty strings.
          String msg = entJsonObj.optString("msg");
          String btnTxt = entJsonObj.optString("btntext");
          String route = entJsonObj.optString("route");
          if (callback != null) {
            callback.onBound(msg, btnTxt, route);
          }
        } else {
          if (callback != null) {
            callback.onError(httpTask.result.getErrorMessage());
          }
        }
      }
    });
  }

  public interface ReferralRewardCallback {
    void onRewardLoaded(UserInfo referrer, String keepUrl);
    void onError(String msg);
  }

  public interface ReferralBindCallback {
    void onBound(String msg, String btnTxt, String route);
    void onError(String msg);
  }

}
