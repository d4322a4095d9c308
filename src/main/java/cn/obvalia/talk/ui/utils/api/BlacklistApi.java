/*
 * Adds a user id (bid) to the account blacklist or removes it, sending the request tagged with the
 * given activity; the caller's listener receives the raw result.
 */
package cn.obvalia.talk.ui.utils.api;

import android.app.Activity;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class BlacklistApi {

  public static void addToBlacklist(Activity activity, long bid, String remark, HttpTask.OnTaskFinishListener listener) {
    JSONObject data = new JSONObject();
    try {
      data.put("bid", bid);
      // A null remark is simply left out, because JSONObject.put with a null value removes the
      // key.
      data.put("remark", remark);
    } catch (JSONException e) {
    }

    ApiHelper.sendRequestWithTag(activity, "/account/black/add", data, listener);
  }

  public static void removeFromBlacklist(Activity activity, long bid, HttpTask.OnTaskFinishListener listener) {
    JSONObject data = new JSONObject();
    try {
      data.put("bid", bid);
    } catch (JSONException e) {
    }

    ApiHelper.sendRequestWithTag(activity, "/account/black/del", data, listener);
  }
}
