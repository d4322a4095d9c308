/*
 * Static wrappers for two profile requests. fetchPictureBookProfile parses the response's ent
 * block into a UserProfileDetail, attaches any ext groups, and reports through ProfileCallback;
 * setRemark sends a remark name for another user and hands the raw task listener to ApiHelper.
 */
package com.alvevel.reading.user.profile;

import android.content.Context;

import cn.cydevex.net.HttpTask;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.common.track.ApiHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileApi {

  public static void fetchPictureBookProfile(long uid, final ProfileCallback callback) {
    JSONObject params = new JSONObject();
    try {
      // A JSONException here is swallowed and the request goes out without userid.
      params.put("userid", uid);
    } catch (JSONException e) {

    }
    ApiHelper.sendRequest("/profile/picturebook/get", params, new HttpTask.OnTaskFinishListener() {
      @Override
      public void onTaskFinish(HttpTask httpTask) {
        if (httpTask.result.success) {
          JSONObject entJsonObj = httpTask.result.data.optJSONObject("ent");
          UserProfileDetail profile = new UserProfileDetail().parseDetail(entJsonObj);
          JSONObject extJsonObj = httpTask.result.data.optJSONObject("ext");
          // Without ext, the profile is still delivered, keeping its initial empty group list.
          if (extJsonObj != null) {
            ArrayList<GroupInfo> groupInfos = new ArrayList<>();
            JSONArray groupsArray = extJsonObj.optJSONArray("groups");
            if (groupsArray != null && groupsArray.length() > 0) {
              int n = groupsArray.length();
              for (int i = 0; i < n; i++) {
                JSONObject groupObj = groupsArray.optJSONObject(i);
                if (groupObj != null) {
                  GroupInfo groupInfo = new GroupInfo();
                  groupInfo.parseDetail(groupObj);
                  groupInfos.add(groupInfo);
                }
              }
              // Groups are replaced only when the array has entries; non-object elements are
              // skipped.
              profile.setGroups(groupInfos);
            }
          }
          if (callback != null) {
            callback.onLoaded(profile);
          }
        } else {
          if (callback != null) {
            // The server's error message is passed on; nothing is retried.
            callback.onFailed(httpTask.result.getErrorMessage());
          }
        }
      }
    });
  }

  public static void setRemark(Context context, long uid, String remark, HttpTask.OnTaskFinishListener listener) {
    JSONObject params = new JSONObject();
    try {
      params.put("peer", uid);
      params.put("name", remark);
      // Sending happens inside the try, so if building params throws, no request goes out and the
      // listener is never called.
      ApiHelper.sendRequestWithTag(context, "/account/set/remark", params, listener);
    } catch (JSONException e) {
      // ignore
    }
  }

  public interface ProfileCallback {
    void onLoaded(UserProfileDetail profile);
    void onFailed(String msg);
  }

}
