/*
 * Asks the server for an audition route by posting location 0, and passes ent.route to the
 * callback.
 */
package cn.obvalia.talk.ui.utils.api;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AuditionApi {

  public interface RouteCallback {
    void onSuccess(String route);
  }

  public static void requestRoute(final RouteCallback callback) {
    JSONObject data = new JSONObject();
    try {
      data.put("location", 0);
    } catch (JSONException e) {
    }

    ApiHelper.sendRequest("/ugc/curriculum/audition/route/get", data, new HttpTask.OnTaskFinishListener() {
      @Override
      public void onTaskFinish(HttpTask task) {
        if (task.result.success) {
          // The callback runs only on success with an ent object present, and gets an empty string
          // if route is absent; failures are silent.
          JSONObject entObj = task.result.data.optJSONObject("ent");
          if (null != callback && entObj != null) {
            callback.onSuccess(entObj.optString("route"));
          }
        }
      }
    });
  }
}
