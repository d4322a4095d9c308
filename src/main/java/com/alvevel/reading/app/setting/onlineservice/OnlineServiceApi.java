/*
 * Fetches the online-service account from the server and hands it back through
 * OnlineServiceCallback. On success, the response's ent.onlineservice object is turned into a
 * UserInfo for onSuccess. On failure, the server's error message goes to onFail.
 */
package com.alvevel.reading.app.setting.onlineservice;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import org.json.JSONObject;

public class OnlineServiceApi {

    public static void fetchOnlineService(final OnlineServiceCallback callback) {
        JSONObject params = new JSONObject();
        ApiHelper.sendRequest("/ugc/picturebook/onlineservice/get", params, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.response.success) {
                    // The account sits two levels down, at data.ent.onlineservice. The value
                    // returned by UserInfo.fromJson is what reaches onSuccess; with a null
                    // callback it is parsed and then dropped.
                    JSONObject ent = task.response.data.optJSONObject("ent");
                    ent = ent.optJSONObject("onlineservice");
                    UserInfo userInfo = new UserInfo().fromJson(ent);
                    if (callback != null) {
                        callback.onSuccess(userInfo);
                    }
                } else {
                    if (callback != null) {
                        callback.onFail(task.response.getErrorMessage());
                    }
                }

            }
        });
    }

    public interface OnlineServiceCallback {
        void onSuccess(UserInfo onlineServiceInfo);
        void onFail(String errorMessage);
    }
}
