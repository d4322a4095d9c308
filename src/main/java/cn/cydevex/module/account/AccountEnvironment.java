/*
 * Supplies the host app's services to the account module: endpoint overrides, preference storage,
 * HTTP sending with a finish listener, avatar pictures and a Context. getApiUrl returns null to
 * keep AccountApiPath's built-in path.
 */
package cn.cydevex.module.account;

import android.content.Context;
import android.content.SharedPreferences;

import cn.cydevex.data.picture.Picture;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetworkClient;

import java.util.Collection;

import org.json.JSONObject;

/**
 * 账号系统环境
 *
 */
public interface AccountEnvironment {
    String getApiUrl(AccountApiPath path);
    SharedPreferences getPreferences();
    Picture createUploadRequest(int gender, String avatar);
    HttpTask sendRequest(String path, JSONObject bodyJson, HttpTask.OnTaskFinishListener listener);
    HttpTask sendRequestWithFiles(String path, Collection<NetworkClient.FormFile> files, JSONObject bodyJson, HttpTask.OnTaskFinishListener listener);
    Context getContext();
}
