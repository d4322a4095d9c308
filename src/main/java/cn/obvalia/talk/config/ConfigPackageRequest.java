/*
 * Requests the installable-package configuration list: getPath names the endpoint, and parseResult
 * turns a returned JSON object into a PackageInfo2 through parsePackage.
 */
package cn.obvalia.talk.config;

import android.support.annotation.MainThread;

import cn.cydevex.packages.PackageInfo2;
import cn.obvalia.talk.notify.ApiListLoader;

import org.json.JSONObject;

public class ConfigPackageRequest extends ApiListLoader {
    @Override
    protected void handleMessage(String data) {
    
    }
    
    
    @Override
    protected Object parseResult(JSONObject result) {
        return parsePackage(result);
    }
    
    @MainThread
    public static ConfigPackageRequest newInstance() {
        return new ConfigPackageRequest();
    }
    
    @Override
    protected String getPath() {
        return "/base/configuration/install/package/config/list";
    }
    
    /**
     * Overriding this changes how each result is parsed, because parseResult only forwards to it.
     */
    protected PackageInfo2 parsePackage(JSONObject result) {
        return PackageInfo2.fromJson(result);
    }
}
