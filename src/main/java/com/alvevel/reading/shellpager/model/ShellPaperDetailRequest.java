/*
 * Loads the grab list for one shell packet by its id. fillJsonParams sends the packet id and the
 * current user id. parseResponse fills the packet info and the best grabber's uid. parseItem turns
 * each list entry into a new ShellPaperGrabInfo. parseExtra builds VIP and profile maps keyed by
 * uid and reads the follow flag and the back tips. The getters read this state once a query has
 * finished. They return empty placeholder objects rather than null when a uid is unknown.
 */
package com.alvevel.reading.shellpager.model;

import android.support.v4.util.LongSparseArray;

import cn.cydevex.module.account.UserInfo;
import cn.obvalia.talk.app.AppComponents;
import cn.obvalia.talk.notify.ApiListLoader;

import com.alvevel.reading.vip.model.VipStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShellPaperDetailRequest extends ApiListLoader {

    private long paperId;
    private long bestUid;
    private boolean follow;
    private String backTips;
    /**
     * Both maps are keyed by uid and start empty, so lookups before any response fall back to the
     * placeholders in the getters.
     */
    private LongSparseArray<VipStatus> vipInfos = new LongSparseArray<>();
    private LongSparseArray<UserInfo> userInfos = new LongSparseArray<>();
    private ShellPaperGrabInfo grabInfo = new ShellPaperGrabInfo();
    /**
     * Created up front and filled in place by fromJson, so getShellPaper never returns null, even
     * before a response arrives.
     */
    private ShellPaper shellPaper = new ShellPaper();

    public ShellPaperDetailRequest(long hbId) {
        paperId = hbId;
    }

    @Override
    protected void fillJsonParams(JSONObject jsonObject) {
        super.fillJsonParams(jsonObject);

        try {
            jsonObject.put("id", paperId);
            jsonObject.put("uid", AppComponents.getAccountManager().getUserId());
        } catch (JSONException e) {
            // Rethrows the JSONException unchanged, so the override needs no throws clause.
            throw sneakyThrow(e);
        }
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);
        JSONObject shellPaperInfo = jsonObject.optJSONObject("info");
        // fromJson ignores null, so a response without "info" leaves the previous or default
        // packet values in place.
        shellPaper.fromJson(shellPaperInfo);
        bestUid = jsonObject.optLong("bestuid");
        JSONObject grabInfoJson = jsonObject.optJSONObject("grabinfo");
        grabInfo.fromJson(grabInfoJson);
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseResult(jsonObject);
    }

    @Override
    protected void parseExtra(JSONObject data) {
        super.parseExtra(data);

        JSONArray vips = data.optJSONArray("vipinfos");
        if (vips != null) {
            for (int i = 0; i < vips.length(); i++) {
                VipStatus vipStatus = new VipStatus();
                vipStatus.parse(vips.optJSONObject(i));
                // A later entry with the same uid replaces an earlier one.
                vipInfos.put(vipStatus.getUid(), vipStatus);
            }
        }

        JSONArray userInfo = data.optJSONArray("userinfos");
        if (userInfo != null) {
            for (int i = 0; i < userInfo.length(); i++) {
                UserInfo user = new UserInfo();
                user.fromJson(userInfo.optJSONObject(i));
                userInfos.put(user.getId(), user);
            }
        }
        // A missing "isfollow" reads as false and a missing "backtips" reads as an empty string.
        follow = data.optBoolean("isfollow");
        backTips = data.optString("backtips");
    }

    public boolean isBestUser(long uid) {
        // The uid 0 check stops a missing "bestuid", which reads as 0, from marking a user with
        // uid 0 as best.
        return uid == bestUid && uid != 0;
    }

    public boolean isFollow() {
        return follow;
    }

    /**
     * A miss returns a fresh empty UserInfo that is not stored, so callers need no null check, but
     * each miss creates a new object.
     */
    public UserInfo getUserInfo(long uid) {
        if (userInfos.get(uid) == null) {
            return new UserInfo();
        }
        return userInfos.get(uid);
    }

    public VipStatus getVipInfo(long uid) {
        if (vipInfos.get(uid) == null) {
            return new VipStatus();
        }
        return vipInfos.get(uid);
    }

    public ShellPaper getShellPaper() {
        return shellPaper;
    }

    public String getBackTips() {
        return backTips;
    }

    /**
     * Each list item gets its own object, separate from the grabInfo field that parseResponse
     * fills.
     */
    protected ShellPaperGrabInfo parseResult(JSONObject jsonObject) {
        ShellPaperGrabInfo shellPaperInfo = new ShellPaperGrabInfo();
        shellPaperInfo.fromJson(jsonObject);
        return shellPaperInfo;
    }

    @Override
    protected String getPath() {
        return "/activity/shellhongbao/get";
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original checked exception is thrown as-is; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(e)" so the
        // compiler sees that branch end.
        throw (T) thrown;
    }
}
