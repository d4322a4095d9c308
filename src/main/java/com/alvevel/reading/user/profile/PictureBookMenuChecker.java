/*
 * Asks the server whether the picture-book profile menu should appear and, only when it should,
 * passes the menu's appid, path and title to the caller. The callback fires at most once, and not
 * at all on a failed request, a missing ent or ext block, or isshow false.
 */
package com.alvevel.reading.user.profile;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PictureBookMenuChecker {

  public static void checkMenuShown(final MenuCallback callback) {
    JSONObject params = new JSONObject();
    try {
      // stype selects the menu kind asked about; on a JSONException the request goes out without
      // it.
      params.put("stype", "wechat_learn");
    } catch (JSONException e) {
      e.printStackTrace();
    }

    ApiHelper.sendRequest("/ugc/picturebook/profile/menu/isshow", params, new HttpTask.OnTaskFinishListener() {
      @Override
      public void onTaskFinish(HttpTask httpTask) {
        if (httpTask.result.success) {
          JSONObject entJsonObj = httpTask.result.data.optJSONObject("ent");
          JSONObject extJsonObj = httpTask.result.data.optJSONObject("ext");
          if (entJsonObj == null || extJsonObj == null) {
            return;
          }
          boolean isShow = entJsonObj.optBoolean("isshow");
          // optString gives empty strings for missing appid, path or title, so the callback may
          // receive empty values.
          String appId = extJsonObj.optString("appid");
          String pagePath = extJsonObj.optString("path");
          String displayText = extJsonObj.optString("title");
          if (isShow) {
            if (callback != null) {
              callback.onMenuShown(appId, pagePath, displayText);
            }
          }
        }
      }
    });
  }

  public interface MenuCallback {
    void onMenuShown(String appId, String pagePath, String displayText);
  }

}
