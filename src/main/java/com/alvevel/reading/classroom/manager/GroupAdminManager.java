/*
 * Wraps two group-admin calls to a remote API: one adds chosen users as admins of a group, the
 * other fetches a group's admin ids and matches them to returned user profiles. Each method builds
 * a JSONObject request, passes it to ApiHelper.sendRequest with a finish listener, and reports the
 * outcome through a small callback interface. On success onSuccess receives a list of UserInfo; on
 * failure onError receives the result's error message. A null callback simply drops the outcome.
 */
package com.alvevel.reading.classroom.manager;

import android.support.v4.util.LongSparseArray;

import cn.cydevex.module.account.UserInfo;
import cn.cydevex.net.HttpTask;
import cn.obvalia.talk.common.track.ApiHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupAdminManager {

    /**
     * Sends the id of each user in list under "uids", with the group id under "dialogid". On
     * success the callback gets back the same list object the caller passed in, not anything
     * parsed from the response. An empty list still sends a request, with an empty uids array.
     */
    public static void addAdmins(long groupId, final ArrayList<UserInfo> list, final AddAdminCallback callback) {
        final JSONObject req = new JSONObject();
        try {
            req.put("dialogid", groupId);

            JSONArray uids = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                uids.put(list.get(i).getId());
            }

            req.put("uids", uids);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiHelper.sendRequest("/im/group/admin/add", req, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    if (callback != null) {
                        callback.onSuccess(list);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(task.result.getErrorMessage());
                    }
                }
            }
        });
    }

    public static void getAdmins(long groupId, final AdminListCallback callback) {
        final JSONObject req = new JSONObject();
        try {
            req.put("dialogid", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiHelper.sendRequest("/im/group/admin/get", req, new HttpTask.OnTaskFinishListener() {
            @Override
            public void onTaskFinish(HttpTask task) {
                if (task.result.success) {
                    // A successful response must carry both an "ent" object (the admin uids) and
                    // an "ext" object (the user profiles). If either is missing, the call is
                    // reported through onError with whatever message the result holds.
                    JSONObject ent = task.result.data.optJSONObject("ent");
                    JSONObject ext = task.result.data.optJSONObject("ext");
                    if (ent == null || ext == null) {
                        if (callback != null) {
                            callback.onError(task.result.getErrorMessage());
                        }
                    } else {
                        JSONArray uids = ent.optJSONArray("uids");
                        JSONArray userinfos = ext.optJSONArray("userinfos");
                        // Profiles are indexed by user id so each admin uid can be looked up
                        // directly; a later profile with a duplicate id replaces the earlier one.
                        LongSparseArray<UserInfo> informationMap = new LongSparseArray<>();

                        for (int i = 0; userinfos != null && i < userinfos.length(); i++) {
                            UserInfo userInfo = new UserInfo();
                            userInfo.fromJson(userinfos.optJSONObject(i));
                            informationMap.put(userInfo.getId(), userInfo);
                        }

                        // keep the order of the admin uids, skipping ids without user info
                        ArrayList<UserInfo> list = new ArrayList<>();
                        // optLong gives 0 for a non-numeric entry, so such an entry is skipped
                        // unless a profile has id 0. Example: uids [5, 9, 7] with profiles for 9
                        // and 5 only yields [profile 5, profile 9].
                        for (int i = 0; uids != null && i < uids.length(); i++) {
                            if (informationMap.get(uids.optLong(i)) != null) {
                                list.add(informationMap.get(uids.optLong(i)));
                            }
                        }
                        if (callback != null) {
                            callback.onSuccess(list);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(task.result.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Receives the resolved admin list from getAdmins; the list is empty when no uid has a
     * matching profile.
     */
    public interface AdminListCallback {
        void onSuccess(ArrayList<UserInfo> list);

        void onError(String massage);
    }

    /**
     * Receives the caller's own list back from addAdmins once the server accepts the request.
     */
    public interface AddAdminCallback {
        void onSuccess(ArrayList<UserInfo> list);

        void onError(String massage);
    }
}
