/*
 * Uploads a local image file as the account avatar. send attaches the file as form field "image"
 * and adds the current token. On success the reply is merged into AccountManager and saved, then
 * the local file is copied to the cache path of the avatar Picture. The callback reports the
 * result and is cleared after the first one.
 */
package cn.cydevex.module.account;

import java.io.File;
import java.util.ArrayList;

import cn.cydevex.data.picture.Picture;
import cn.cydevex.net.HttpTask;
import cn.cydevex.net.NetworkClient.FormFile;
import cn.cydevex.util.file.StreamFiles;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set Avatar task
 */

public class SetAvatarTask implements HttpTask.OnTaskFinishListener {
    private String avatarPath;
    private AvatarCallback callback;
    HttpTask task;

    public interface AvatarCallback {
        void onResult(boolean ok, String errMsg);
    }

    public SetAvatarTask(String avatarPath, AvatarCallback callback) {
        this.avatarPath = avatarPath;
        this.callback = callback;
    }

    public void send() {
        JSONObject json = new JSONObject();
        try {
            json.put("token", AccountManager.getCurrent().getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<FormFile> files = new ArrayList<>();
        // The part is declared as image/jpeg whatever the file at avatarPath actually contains.
        files.add(new FormFile(new File(avatarPath), "image", "image/jpeg"));

        task = AccountManager.getConfig().sendRequestWithFiles(AccountApiPath.kSetAvatar.getPath(),
                files, json, this);
    }

    @Override
    public void onTaskFinish(HttpTask finishedTask) {
        if (finishedTask.result.success) {
            JSONObject data = finishedTask.result.data;
            AccountManager.getCurrent().updateFromJson(data);
            refreshAccount();
            // The Picture is fetched after the merge and save, so its cache path comes from the
            // account state as updated by this reply.
            Picture image = AccountManager.getCurrent().getAvatarImage();
            StreamFiles.copy(new File(avatarPath), new File(image.cachePath()));
            if (callback != null)
                callback.onResult(true, null);
        } else {
            if (callback != null)
                callback.onResult(false, finishedTask.result.errMsg());
        }
        callback = null;
    }

    private void refreshAccount() {
        AccountManager.getCurrent().saveToPreferences();
    }
}
