/*
 * Holds a versioned configuration made of a config object and a resource object, loaded from a
 * local file when constructed and refreshed from the server by fetch. A server response replaces
 * both objects, is saved to the same file and notifies the registered ConfigListeners, but only
 * when it carries a non-zero version that differs from the one held. The getters read the config
 * object, which applyConfig keeps non-null, so they return defaults instead of failing when
 * nothing was loaded.
 */
package cn.obvalia.talk.common.track;

import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.cydevex.util.file.StreamFiles;
import cn.obvalia.talk.app.AppComponents;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineConfig implements HttpTask.OnTaskFinishListener {

    public interface ConfigListener {
        void onConfigChanged();
    }

    /**
     * 0 when no saved file or response supplied a version.
     */
    private int version;

    private JSONObject config;

    private JSONObject resource;

    private HttpTask request;

    private final HashSet<ConfigListener> listeners = new HashSet<>();

    public OnlineConfig() {
        loadFromFile();
    }

    private void loadFromFile() {
        String file = getFilePath();
        JSONObject wholeConfig = StreamFiles.readJson(new File(file), "");
        applyConfig(wholeConfig);
    }

    private void saveToFile(JSONObject wholeConfig) {
        String file = getFilePath();
        StreamFiles.writeJson(wholeConfig, new File(file), "");
    }

    /**
     * A null wholeConfig keeps the current fields; a non-null one replaces all three, with a
     * missing version becoming 0 and a missing config or resource becoming an empty object.
     */
    private void applyConfig(JSONObject wholeConfig) {
        if (wholeConfig != null) {
            version = wholeConfig.optInt("version");
            config = wholeConfig.optJSONObject("config");
            resource = wholeConfig.optJSONObject("resource");
        }

        if (config == null) {
            config = new JSONObject();
        }

        if (resource == null) {
            resource = new JSONObject();
        }
    }

    private String getFilePath() {
        return AppComponents.getPathManager().getDirectory() + "OnlineConfig.dat";
    }

    /**
     * 请求服务器
     */
    public void fetch() {
        // Only one request is in flight at a time; request is cleared in onTaskFinish, so a call
        // made while one is pending is dropped.
        if (request != null) {
            return;
        }

        JSONObject req = new JSONObject();
        ApiHelper.fillCommonParams(req);

        try {
            // The held version is sent with the common parameters.
            req.put("version", version);

        } catch (JSONException e) {
            // ignore this exp
        }

        request = ApiHelper.sendRequest("/appconfig/picturebook/get", req, this);
    }

    private JSONObject getConfigObject() {
        return config;
    }

    public String getString(String key) {
        return getConfigObject().optString(key);
    }

    public String getStringOrDefault(String key, String defaultValue) {
        return getConfigObject().optString(key, defaultValue);
    }

    public long getLong(String key) {
        return getConfigObject().optLong(key);
    }

    public int getInt(String key, int defaultValue) {
        return getConfigObject().optInt(key, defaultValue);
    }

    public JSONObject getResourceObject() {
        return resource;
    }

    public JSONObject getSplashAction() {
        return getConfigObject().optJSONObject("splash_action");
    }

    private String getGovLogoUrl(int id, int type) {
        return getConfigObject().optString("gov_logo_url_" + id + "_" + type);
    }

    public String getGovLogo(int type) {
        return getGovLogoUrl(0, type);
    }

    /**
     * 网络请求回调
     * @param task 网络任务
     */
    @Override
    public void onTaskFinish(HttpTask task) {
        // Cleared first so a later fetch can run, whatever the outcome of this one.
        request = null;
        JSONObject object = task.response.data;
        if (task.response.success) {
            if (object == null) {
                return;
            }

            // Example: with version 5 held, a response carrying 5 or 0 changes nothing, one
            // carrying 6 is applied, saved and announced, and one without a version counts as 5
            // and is ignored.
            int version = object.optInt("version", this.version);
            Logger.info("mVersion: " + this.version + ", version: " + version);
            Logger.info("object: " + object.toString());
            if (this.version != version && version != 0) {
                applyConfig(object);
                saveToFile(object);

                // Iterating a copy lets a listener add or remove listeners during onConfigChanged
                // without disturbing the loop.
                List<ConfigListener> callbacks = new ArrayList<>(listeners);
                for (ConfigListener listener : callbacks) {
                    listener.onConfigChanged();
                }
            }
        }
    }

    /**
     * 新建一个在线配置变化监听的对象
     * @param listener 新建的对象
     */
    public void addListener(ConfigListener listener) {
        listeners.add(listener);
    }

    /**
     * 移除一个在线配置变化监听的对象
     * @param listener 需要移除的对象
     */
    public void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }
}
