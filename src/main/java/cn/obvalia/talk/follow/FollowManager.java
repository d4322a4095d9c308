/*
 * Follows and unfollows users through the server and keeps the set of ids followed in this
 * session. A successful request updates that set, which notifies FollowListeners only when
 * membership actually changes, then calls the request's FollowCallback and refreshes the own
 * profile. The set is emptied on each login state change and holds only ids passed to addFollowed
 * since then, so isFollowed is false for anyone not added after the last change.
 */
package cn.obvalia.talk.follow;

import cn.cydevex.module.account.AccountManager;
import cn.cydevex.net.HttpTask;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.common.track.ApiHelper;

import com.alvevel.reading.user.profile.SelfProfileManager;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 老师「关注」管理器，外部用于相应逻辑处理
 */
public class FollowManager implements AccountManager.LoginStateListener {

    /*
    * 和老师关注相关的回调
    * */
    public interface FollowListener {
        void onFollowChanged(long followedId, boolean followed);
    }

    public interface FollowCallback {
        void onSuccess(long followedId, boolean followed);

        void onFailure(long followedId, boolean followed, String errorMsg);
    }

    /**
     * An ArrayList, so a listener added twice is notified twice.
     */
    private final ArrayList<FollowListener> listeners = new ArrayList<>();
    private final HashSet<Long> followedIds = new HashSet<>(1);

    public FollowManager() {
        AppComponents.getAccountManager().addLoginStateListener(this);
    }

    @Override
    public void onLoginStateChanged() {
        // Emptied without notifying listeners.
        followedIds.clear();
    }

    /**
     * 关注
     * @param uid 关注的用户id
     * @param callback 回调
     */
    public void follow(long uid, FollowCallback callback) {
        requestFollowChange(true, uid, callback);
    }

    /**
     * 取消关注
     * @param uid 取消关注的用户id
     * @param callback 回调
     */
    public void unfollow(long uid, FollowCallback callback) {
        requestFollowChange(false, uid, callback);
    }

    /**
     * 请求服务器
     * @param following true为关注，false为取消关注
     * @param teacherId 关注或者取消关注的用户id
     * @param callback 回调
     */
    public void requestFollowChange(final boolean following, final long teacherId, final FollowCallback callback) {

        // The unfollow endpoint is the default and is swapped for the follow endpoint when
        // following is true.
        String followType = "/ugc/live/unfollow";
        if (following) {
          followType = "/ugc/live/follow";
        }
        try {
            JSONObject joPost = new JSONObject();
            joPost.put("followed", teacherId);
            ApiHelper.sendRequest(followType, joPost, new HttpTask.OnTaskFinishListener() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    // The followed set is updated, and listeners notified, before the callback
                    // runs, so the callback already sees the new isFollowed value.
                    if (task.response.success) {
                        if (following) {
                            addFollowed(teacherId);
                        } else {
                            removeFollowed(teacherId);
                        }

                        if (callback != null) {
                            callback.onSuccess(teacherId, following);
                        }

                        SelfProfileManager.getInstance().refreshProfile();
                    } else {
                        if (callback != null) {
                            callback.onFailure(teacherId, following, task.response.getErrorMsg());
                        }
                    }
                }
            });

        } catch (JSONException e) {
            // A JSONException from building the body reports failure synchronously, before any
            // request is sent.
            Logger.error(e.getMessage());
            if (null != callback) {
                callback.onFailure(teacherId, following, "Json Exeption");
            }
        }
    }

    public void addListener(FollowListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FollowListener listener) {
        listeners.remove(listener);
    }

    /*
    * 判断老师是否被关注
    * */
    public boolean isFollowed(long teacherId) {
        return followedIds.contains(teacherId);
    }

    public void addFollowed(long teacherId) {
        // Repeated adds are ignored, so listeners hear only real changes.
        if (!isFollowed(teacherId)) {
            followedIds.add(teacherId);
            notifyFollowChanged(teacherId);
        }
    }

    public void removeFollowed(long teacherId) {
        if (isFollowed(teacherId)) {
            followedIds.remove(teacherId);
            notifyFollowChanged(teacherId);
        }
    }

    /**
     * 通知关注状态变化
     * @param teacherId 老师id
     */
    private void notifyFollowChanged(long teacherId) {
        // The list is iterated directly, so listeners must not add or remove listeners from inside
        // onFollowChanged.
        for (FollowListener listener : listeners) {
            listener.onFollowChanged(teacherId, isFollowed(teacherId));
        }
    }
}
