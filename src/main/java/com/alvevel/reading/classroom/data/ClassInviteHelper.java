/*
 * Two calls for inviting a teacher by phone number. The first looks up the account behind a number
 * and reports the user, whether they have a class, and a join count to a callback. The second
 * sends an invite message and ignores the reply.
 */
package com.alvevel.reading.classroom.data;

import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;
import cn.obvalia.talk.follow.TeacherInfo;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassInviteHelper {
    public interface ClassInviteCallback {
        void onUserFound(@NotNull TeacherInfo teacherInfo, boolean hasClass, int joinClassCount);

        void onError(String error);
    }

    public static void queryUserByPhone(String phone, final ClassInviteCallback callback){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone);
            jsonObject.put("location", 1);
        } catch (JSONException e) {
            // If the body cannot be built, no request is sent and the callback is never called.
            return;
        }

        ApiHelper.sendRequest("/base/account/phone/userinfo/get", jsonObject, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success){
                    // The user is read from data.ent.userinfo and the extras from data.ext.
                    // joinClassCount is taken from the "experience" field.
                    JSONObject userJson = task.result.data.optJSONObject("ent").optJSONObject("userinfo");
                    TeacherInfo teacherInfo = new TeacherInfo();
                    teacherInfo.parseJson(userJson);
                    JSONObject extJson = task.result.data.optJSONObject("ext");
                    boolean hasClass = extJson.optBoolean("hasclass");
                    int joinClassCount = extJson.optInt("experience");
                    // The callback may be null; the request still runs and its result is dropped.
                    if (callback != null){
                        callback.onUserFound(teacherInfo, hasClass, joinClassCount);
                    }
                }else{
                    if (callback != null){
                        callback.onError(task.result.getErrorMsg());
                    }
                }
            }
        });
    }

    public static void inviteTeacher(String phone){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone", phone);
        } catch (JSONException e) {
            return;
        }

        // With no listener, neither success nor failure of the invite is reported.
        ApiHelper.sendRequest("/base/account/class/invite/teacher/msg/send", jsonObject, null);
    }
}
