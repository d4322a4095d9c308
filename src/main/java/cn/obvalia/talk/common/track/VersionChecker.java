/*
 * Asks the server whether a newer app version exists and keeps the answer both in the public
 * canUpdate field and in preferences, so it outlasts a restart. getInstance creates the single
 * instance lazily and loads the saved flag; checkVersion sends the product name and device id, and
 * onTaskFinish saves the flag and passes the result to the one registered VersionCallback.
 * VersionInfo holds the update text and link from the response and can be saved to and read back
 * from preferences as JSON.
 */
package cn.obvalia.talk.common.track;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.AppInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查更新
 */
public class VersionChecker implements HttpTask.OnTaskFinishListener {

    private static VersionChecker instance;
    private VersionCallback callback;

    /**
     * synchronized so concurrent first calls create only one instance.
     */
    public static synchronized VersionChecker getInstance() {
        if (instance == null) {
            instance = new VersionChecker();
        }

        return instance;
    }

    public boolean canUpdate = false;

    private VersionChecker() {
        loadCanUpdate();
    }

    /**
     * Only one callback is kept: setting another replaces it, and null stops notifications.
     */
    public void setCallback(VersionCallback callback) {
        this.callback = callback;
    }

    public interface VersionCallback {
        void onCheckFinished(boolean success, boolean canUpdate, VersionInfo version, String errorMsg);
    }

    private void loadCanUpdate() {
        canUpdate = AppComponents.getPrefs().getBoolean("CUM.can_update", false);
    }

    /**
     * 检查版本更新
     */
    public void checkVersion() {

        JSONObject extParams = new JSONObject();
        try {
            // The product value is the package name plus _android, so package a.b sends
            // a.b_android.
            extParams.put("product", TalkApplication.getInstance().getPackageName() + "_android");
            extParams.put("", AppInfo.getDeviceId(TalkApplication.getInstance()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiHelper.sendRequest("/appconfig/version_check", extParams, this);
    }

    @Override
    public void onTaskFinish(HttpTask task) {
        // On a failed response canUpdate stays false, the saved flag is left as it was, and the
        // callback still fires with success false.
        boolean networkLevelSuccess = task.response.success;
        boolean canUpdate = false;
        VersionInfo version = null;
        if (networkLevelSuccess) {
            JSONObject data = task.response.data;
            canUpdate = data.optBoolean("update");
            // Saved before the callback runs, so canUpdate already holds the new answer when the
            // callback reads it.
            saveCanUpdate(canUpdate);
            if (canUpdate) {
                // VersionInfo is only built when update is true; otherwise the callback receives
                // null.
                version = new VersionInfo();
                version.title = data.optString("");
                version.details = data.optString("detail");
                version.url = data.optString("link");
                version.action = data.optString("action");
            }
        }

        if (callback != null) {
            callback.onCheckFinished(task.response.success, canUpdate, version, task.response.getErrorMsg());
        }
    }

    /**
     * 保存是否需要更新
     */
    private void saveCanUpdate(boolean canUpdate) {
        this.canUpdate = canUpdate;
        AppComponents.getPrefs().edit().putBoolean("CUM.can_update", this.canUpdate).apply();
    }

    /**
     * 版本更新信息，如果更新接口返回的update为true，就有这些信息
     */
    public static class VersionInfo {
        public String title;
        public String details;
        public String url;
        public String action;

        /**
         * Returns null when nothing is saved or the saved text is not valid JSON.
         */
        public static VersionInfo loadFromCache() {
            String cacheStr = AppComponents.getPrefs().getString("", "");
            if (!TextUtils.isEmpty(cacheStr)) {
                try {
                    JSONObject cache = new JSONObject(cacheStr);
                    VersionInfo cacheVersion = new VersionInfo();
                    cacheVersion.title = cache.optString("");
                    cacheVersion.details = cache.optString("details");
                    cacheVersion.url = cache.optString("url");
                    cacheVersion.action = cache.optString("action");
                    return cacheVersion;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Overwrites any earlier saved info; apply() writes to storage asynchronously.
         */
        public void saveToCache() {
            SharedPreferences.Editor editor = AppComponents.getPrefs().edit();
            JSONObject json = new JSONObject();
            try {
                json.put("", title);
                json.put("details", details);
                json.put("url", url);
                json.put("action", action);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString("", json.toString());
            editor.apply();
        }
    }
}
