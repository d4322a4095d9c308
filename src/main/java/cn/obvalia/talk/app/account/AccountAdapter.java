/*
 * Supplies the account module with what it needs from the host app. Preferences come from the
 * shared preferences manager, the context is the application, and network calls are routed through
 * ApiHelper. AppComponents creates the account manager with an instance of this class.
 */
package cn.obvalia.talk.app.account;

import android.content.Context;
import android.content.SharedPreferences;

import cn.cydevex.data.picture.Picture;
import cn.cydevex.data.picture.PictureManager;
import cn.cydevex.module.account.AccountApiPath;
import cn.cydevex.module.account.AccountEnvironment;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetworkClient;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.app.TalkApplication;
import cn.obvalia.talk.common.track.ApiHelper;

import java.util.Collection;

import org.json.JSONObject;

public class AccountAdapter implements AccountEnvironment {
    @Override
    public SharedPreferences getPreferences() {
        return AppComponents.getPrefsManager().getPreferences();
    }

    @Override
    public Picture createUploadRequest(int servicerUserId, String uploadToken) {
        return PictureManager.getInstance().getPicture(getContext(),
                PictureManager.Type.kAvatar, uploadToken);
    }

    @Override
    public Context getContext() {
        return TalkApplication.getInstance();
    }

    @Override
    public HttpTask sendRequest(String api, JSONObject jsonObject, HttpTask.OnTaskFinishListener listener) {
        // Plain requests go through ApiHelper's single-request call, and multipart file uploads
        // below go through its batch call.
        return ApiHelper.sendRequest(api, jsonObject, listener);
    }

    @Override
    public HttpTask sendRequestWithFiles(String api, Collection<NetworkClient.FormFile> formFiles, JSONObject args, HttpTask.OnTaskFinishListener listener) {
        return ApiHelper.sendBatchRequest(api, formFiles, args, listener);
    }

    @Override
    public String getApiUrl(AccountApiPath accountApiPath) {
        return null;
    }
}
