/*
 * Wraps the hongbao server endpoints as static calls that build a JSON body, send it through
 * ApiHelper and report back through a callback interface. Check and open share one request path.
 * It parses the paper, the user's grab count, VIP state, the friend's profile and a tip string
 * from the "ent" and "ext" objects, then stores the paper in ShellPaperManager before calling
 * onSuccess. Generate only tests the result flag, while config also parses the "config" object.
 * Each method accepts a null callback and then simply skips the report.
 */
package com.alvevel.reading.shellpager;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;

import com.alvevel.reading.shellpager.model.ShellConfig;
import com.alvevel.reading.shellpager.model.ShellPaper;
import com.alvevel.reading.shellpager.model.ShellPaperGrabInfo;
import com.alvevel.reading.vip.model.VipStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class HongbaoRequests {
    public interface CheckCallback {
        void onSuccess(ShellPaper shellPaper, VipStatus vipStatus, UserInfo friendInfo, String shellTips);
        void onFailure(String message);
    }

    public interface GenerateCallback {
        void onSuccess();
        void onFailure(String message);
    }

    public interface ConfigCallback {
        void onSuccess(ShellConfig config);
        void onFailure();
    }

    /**
     * Same request as openHongbao; only the endpoint path differs.
     */
    public static void checkHongbao(long hongbaoId, final CheckCallback callback) {
        requestHongbao(hongbaoId, "/activity/shellhongbao/check", callback);
    }

    public static void openHongbao(long hongbaoId, final CheckCallback callback) {
        requestHongbao(hongbaoId, "/activity/shellhongbao/open", callback);
    }

    /**
     * Sends the paper id and the logged-in uid to the given path; the callback is invoked from the
     * HttpTask finish listener.
     */
    public static void requestHongbao(long hongbaoId, String path, final CheckCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("id", hongbaoId);
            params.put("uid", AppComponents.getAccountManager().getUid());
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }

        ApiHelper.sendRequest(path, params, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (!httpTask.result.success) {
                    if (callback != null) {
                        callback.onFailure(httpTask.result.getErrorMessage());
                    }
                    return;
                }

                JSONObject ent = httpTask.result.json.optJSONObject("ent");
                JSONObject ext = httpTask.result.json.optJSONObject("ext");
                // Both wrappers must be present. If either is missing, failure is reported with
                // the result's error message even though the request itself succeeded.
                if (null == ent || null == ext) {
                    if (callback != null) {
                        callback.onFailure(httpTask.result.getErrorMessage());
                    }
                    return;
                }

                JSONObject infoJson = ent.optJSONObject("info");
                ShellPaper shellPaper = new ShellPaper();
                shellPaper.fromJson(infoJson);

                JSONObject grabInfoJson = ent.optJSONObject("grabinfo");
                ShellPaperGrabInfo grabInfo = new ShellPaperGrabInfo();
                grabInfo.fromJson(grabInfoJson);
                // The count parsed from "grabinfo" is passed to raiseMyGrabCount before the paper
                // is stored, so the cached paper carries this user's grabs.
                shellPaper.raiseMyGrabCount(grabInfo.getGrabShellCount());

                JSONObject vipJson = ext.optJSONObject("vipinfo");
                VipStatus vipStatus = new VipStatus();
                vipStatus.parse(vipJson);

                JSONObject friendJson = ext.optJSONObject("userinfo");
                UserInfo friendInfo = new UserInfo();
                friendInfo.fromJson(friendJson);

                String tipKey = "tips";
                // Status 0 reads the tip from "headtips", and any other status reads it from
                // "tips"; optString yields an empty string when the key is absent.
                if (shellPaper.getStatus() == 0) {
                    tipKey = "headtips";
                }
                String shellTips = ext.optString(tipKey);

                // The paper is cached and its save scheduled before the callback runs, so
                // ShellPaperManager listeners and this callback both see the update.
                ShellPaperManager.getInstance().updatePaper(shellPaper);

                if (callback != null) {
                    callback.onSuccess(shellPaper, vipStatus, friendInfo, shellTips);
                }
            }
        });
    }

    /**
     * Each argument is sent under the server's short parameter name as given. No response data is
     * parsed, so success only means the result flag was set.
     */
    public static void generateHongbao(long uid, int htype, long bussid, int partcn, int shellcn, String wishtext, final GenerateCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("uid", uid);
            params.put("htype", htype);
            params.put("bussid", bussid);
            params.put("partcn", partcn);
            params.put("shellcn", shellcn);
            params.put("wishtext", wishtext);
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }

        ApiHelper.sendRequest("/activity/shellhongbao/gen", params, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (!httpTask.result.success) {
                    if (callback != null) {
                        callback.onFailure(httpTask.result.getErrorMessage());
                    }
                    return;
                }

                if (callback != null) {
                    callback.onSuccess();
                    return;
                }
            }
        });
    }

    public static void fetchConfig(final ConfigCallback callback) {
        JSONObject params = new JSONObject();
        try {
            // type is fixed at 0 for every config fetch.
            params.put("type", 0);
        } catch (JSONException e) {
            Logger.error(e.getMessage());
        }

        ApiHelper.sendRequest("/activity/hongbao/config", params, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask httpTask) {
                if (!httpTask.result.success) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    return;
                }

                JSONObject ent = httpTask.result.json.optJSONObject("ent");
                // A successful response without "ent" is reported as failure. A missing "config"
                // inside it still produces a ShellConfig built from null.
                if (null == ent) {
                    if (callback != null) {
                        callback.onFailure();
                    }
                    return;
                }

                JSONObject configJson = ent.optJSONObject("config");
                ShellConfig config = new ShellConfig();
                config.fromJson(configJson);

                if (callback != null) {
                    callback.onSuccess(config);
                }
            }
        });
    }
}
