/*
 * Describes one downloadable package: its download URL, its install dir relative to the package
 * root, and its version. It converts to and from a JSON object with the keys url, installdir and
 * version.
 */
package cn.cydevex.packages;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageInfo2 {

    private String url;
    private String installDir;
    private int version;
    public static PackageInfo2 fromJson(JSONObject jsonObject){
        PackageInfo2 ruleInfo = new PackageInfo2();
        // The opt getters give an empty string or 0 for missing keys instead of throwing.
        ruleInfo.url = jsonObject.optString("url");
        ruleInfo.installDir = jsonObject.optString("installdir");
        ruleInfo.version = jsonObject.optInt("version");
        return ruleInfo;
    }

    public String getUrl() {
        return url;
    }

    public String getInstallDir() {
        return installDir;
    }

    public int getVersion() {
        return version;
    }

    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("installdir", installDir);
            json.put("version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
