/*
 * Sends a new birthday, with the current account token, to the birthday path. On success the reply
 * is merged into the current AccountManager and saved to preferences before the callback reports
 * success. On failure the server's error text is passed on. The callback is cleared after the
 * first result.
 */
package cn.cydevex.module.account;

import cn.cydevex.net.HttpTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modify birthday task
 */

public class ModifyBirthdayTask implements HttpTask.OnTaskFinishListener {
    private HttpTask task;
    private BirthdayCallback callback;
    private long birthday;

    public interface BirthdayCallback{
        void onResult(boolean ok,String errMsg);
    }

    public ModifyBirthdayTask(long birthday,BirthdayCallback callback){
        this.birthday = birthday;
        this.callback = callback;
    }

    public void send(){
        JSONObject json = new JSONObject();
        try {
            // The token is read when send runs, so the request uses whichever session is current
            // at that moment.
            json.put("token",AccountManager.getCurrent().getToken());
            json.put("birthday",birthday);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        task= AccountManager.getConfig().sendRequest(AccountApiPath.kModifyBirthDay.getPath(),
                json,this);
    }

    /**
     * Uses the handle that send assigns, so call this only after send.
     */
    public void cancel(){
        task.cancel();
    }

    @Override
    public void onTaskFinish(HttpTask finishedTask) {
        if (finishedTask.result.success) {
            // Merging and saving come before the callback, so a listener that reads the account
            // sees the new values.
            saveResponse(finishedTask.result.data);
            refreshAccount();
            if (callback != null)
                callback.onResult(true,null);
        }
        else{
            if (callback != null)
                callback.onResult(false,finishedTask.result.errMsg());
        }
        callback = null;
    }

    private void saveResponse(JSONObject json) {
        AccountManager manager = AccountManager.getCurrent();
        manager.updateFromJson(json);
    }

    private void refreshAccount() {
        AccountManager.getCurrent().saveToPreferences();
    }
}
