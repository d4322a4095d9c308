/*
 * Keeps the installed-package records, keyed by install dir, in memory and in the JSON file
 * web.dat under the package root. The constructor reads that file. Later changes are posted as
 * Handler messages, so putPackage and the whole-list replace run one at a time on the handler's
 * thread. Each getInstance call builds a new store and rereads the file.
 */
package cn.cydevex.packages;

import android.os.Handler;
import android.os.Message;

import cn.cydevex.util.file.StreamFiles;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigStore {

    private Handler handler;
    public static String CONFIG_FILE = "web.dat";
    private HashMap<String, PackageInfo2> packages ;
    private static String ENCODING = "UTF-8";

    public static ConfigStore getInstance(){
        return new ConfigStore();
    }

    private ConfigStore(){
        packages = new HashMap<>();
        // The no-argument Handler binds to the constructing thread's Looper, so that thread must
        // have one.
        handler = new ConfigHandler();
        load();
    }

    private void load(){
        String path = getConfigPath();
        JSONObject json = StreamFiles.readJson(new File(path), ENCODING);
        parsePackages(json);
    }

    private void save(JSONObject json) {
        String path = getConfigPath();
        StreamFiles.writeJson(json, new File(path), ENCODING);
    }

    /**
     * Entries that are not objects, or whose url is null, are skipped; a later entry with the same
     * install dir replaces an earlier one.
     */
    private void parsePackages(JSONObject json){
        if (json == null) return;
        JSONArray array = json.optJSONArray(PackageCenter.ITEMS_KEY);
        if (array == null) return;
        for(int i = 0; i < array.length(); i++){
            JSONObject object = array.optJSONObject(i);
            if (object == null)
                continue;
            PackageInfo2 info = PackageInfo2.fromJson(object);
            if (info.getUrl() != null) {
                packages.put(info.getInstallDir(), info);
            }
        }
    }

    /**
     * Rewrites the whole file from the map after each insert. If building the JSON fails, the map
     * keeps the new entry but the file is unchanged.
     */
    private void putPackage(PackageInfo2 info){
        packages.put(info.getInstallDir(), info);
        JSONObject data = new JSONObject();
        JSONArray array = new JSONArray();
        for(PackageInfo2 pi : packages.values()){
            array.put(pi.toJson());
        }
        try {
            data.put(PackageCenter.ITEMS_KEY, array);
            save(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void postPackage(PackageInfo2 info){
        Message message = Message.obtain();
        // what 1 adds one package; what 2 replaces all records with the given JSON.
        message.what = 1;
        message.obj = info;
        handler.sendMessage(message);
    }

    public void postJson(JSONObject json){
        Message message = Message.obtain();
        message.what = 2;
        message.obj = json;
        handler.sendMessage(message);
    }
    private String getConfigPath() {
        return PackageCenter.getRootDir() + File.separator + CONFIG_FILE;
    }

    public class ConfigHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1){
                PackageInfo2 info = (PackageInfo2) msg.obj;
                putPackage(info);
            }else if (msg.what == 2){
                JSONObject json = (JSONObject) msg.obj;
                // The file is saved before the map is rebuilt, so both end up holding the same
                // entries.
                save(json);
                packages.clear();
                parsePackages(json);
            }

        }
    }

    public PackageInfo2 getPackage(String key){
        return packages.get(key);
    }
}
