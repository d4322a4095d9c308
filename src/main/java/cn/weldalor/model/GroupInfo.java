/*
 * Holds a group's details parsed from server JSON, with its member list cached in a per-group file
 * under the data directory. parseInfo and parseDetail merge JSON into the existing object, keeping
 * old values for absent keys, and infoToJson and toJson write the same keys back. Members are
 * written only by saveMembers, never by toJson, and memberCount follows the parsed list, a JSON
 * count or changeMembership.
 */
package cn.weldalor.model;

import android.content.Context;

import cn.cydevex.data.picture.Picture;
import cn.cydevex.data.picture.PictureManager;
import cn.cydevex.module.account.AccountManagerImpl;
import cn.cydevex.module.account.UserInfo;
import cn.cydevex.util.PathManager;
import cn.cydevex.util.file.StreamFiles;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfo implements Serializable {

	/**
	 * isShadowDisabled reports true while this is zero; read from activeshadow.
	 */
	private int activeShadow = 0;

    private long dialogId;
    private long ownerUid;//创建者uid
    private String groupNumber;
    private String groupName;
    private int cType;
    private String sign;
    private String avatarUrl;
    private String originAvatarUrl;

    private int gType;//群的类型

    private String authClassUrl;

    private int memberCount;
    private ArrayList<UserInfo> members;
    private int vip;
    private boolean quiet = false;//免打扰
    private boolean member = false;

    private boolean fast;
    
    public GroupInfo(long dialogId) {
        this.dialogId = dialogId;
    }

    public GroupInfo() {
    }

    /**
     * With dialogId 42 the file is GroupMembers42 in the data directory.
     */
    private String getMembersFilePath() {
        return PathManager.instance().getDataDir() + "GroupMembers"+ dialogId +"";
    }

    /**
     * When the read returns null, members and memberCount are left as they are.
     */
    private void loadMembers() {
        JSONObject json = StreamFiles.readJson(new File(getMembersFilePath()), "");
        if (json == null) {
            return;
        }
        parseMembers(json.optJSONArray("members"));
    }

    /**
     * A null member list is written as an empty array; loading that later keeps whatever list is
     * in memory.
     */
    public void saveMembers() {
        JSONObject json = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            if (members != null) {
                for (UserInfo info : members) {
                    jsonArray.put(info.toJson());
                }
            }
            json.put("members", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StreamFiles.writeJson(json, new File(getMembersFilePath()), "");
    }

    /**
     * Each key falls back to the current field, so a partial object only updates what it carries;
     * null changes nothing.
     */
    public GroupInfo parseInfo(JSONObject json) {
        if (json != null) {
            dialogId = json.optLong("dialogid", dialogId);
            ownerUid = json.optLong("uid", ownerUid);
            groupNumber = json.optString("", groupNumber);
            groupName = json.optString("name", groupName);
            sign = json.optString("sign", sign);
            avatarUrl = json.optString("avatar", avatarUrl);
            originAvatarUrl = json.optString("origavatar", originAvatarUrl);
            cType = json.optInt("ctype", cType);
            fast = json.optBoolean("fast", fast);
            gType = json.optInt("gtype", gType);
            activeShadow = json.optInt("activeshadow", activeShadow);
            vip = json.optInt("vip",vip);
        }

        return this;
    }

    /**
     * A null or empty array keeps the previous list; memberCount is then set to that list's size,
     * or 0 if there is none.
     */
    private GroupInfo parseMembers(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() > 0) {
            members = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject userJson = jsonArray.optJSONObject(i);
                members.add(new UserInfo().fromJson(userJson));
            }
        }
        memberCount = members != null ? members.size() : 0;

        return this;
    }
    
    /**
     * Members come from the reply when it has the key; otherwise from the cached file, and then
     * the count read from the JSON, default 0, replaces the size that loading set.
     */
    public GroupInfo parseDetail(JSONObject json) {
        parseInfo(json.optJSONObject("info"));
        quiet = json.optBoolean("quiet", quiet);
        if (json.has("members")) {
            JSONArray jsonArray = json.optJSONArray("members");
            parseMembers(jsonArray);
        } else {
            loadMembers();
            memberCount = json.optInt("", 0);
        }
        member = json.optBoolean("ismember", member);
        authClassUrl = json.optString("authclassurl", authClassUrl);

        return this;
    }

    /**
     * Uses the keys parseInfo reads, so parseInfo(infoToJson()) restores these fields.
     */
    public JSONObject infoToJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("dialogid", dialogId);
            json.put("uid", ownerUid);
            json.put("", groupNumber);
            json.put("name", groupName);
            json.put("sign", sign);
            json.put("avatar", avatarUrl);
            json.put("origavatar", originAvatarUrl);
            json.put("ctype", cType);
            json.put("fast", fast);
            json.put("gtype", gType);
            json.put("activeshadow", activeShadow);
            json.put("vip", vip);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Nests info under info and leaves out the member list; the count goes under the same key
     * parseDetail reads when members are absent.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("info", infoToJson());
        json.put("quiet", quiet);
        json.put("ismember", member);
        json.put("", memberCount);
        return json;
    }
    
    public long getDialogId() {
        return dialogId;
    }

    public long getOwnerUid() {
        return ownerUid;
    }

    public boolean isSelf() {
        return getOwnerUid() == AccountManagerImpl.getCurrent().getUid();
    }

    public boolean isClassGroup() {
        return gType == 1;
    }
    public String getGroupNumber() {
        return groupNumber;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
    
    /**
     * Returns a fresh empty list when none is loaded, so additions to that result are not kept.
     */
    public ArrayList<UserInfo> getMembers() {
        if (members == null)
            return new ArrayList<UserInfo>();
        else
            return members;
    }

    public boolean isFast() {
        return fast;
    }

    public void setFast(boolean fast) {
        this.fast = fast;
    }

    public int getCType() {
        return cType;
    }

    public int getGType() {
        return gType;
    }

    public void setGType(int gType){
        this.gType = gType;
    }
    
    public boolean isQuiet() {
        return quiet;
    }
    
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }
    
    public boolean isMember() {
        return member;
    }

    /**
     * Adjusts memberCount only on a real change: with 10, false to true gives 11, and calling
     * again with true stays at 11.
     */
    public void changeMembership(boolean member) {
        if (this.member && !member) {
            --memberCount;
        } else if (!this.member && member) {
            ++memberCount;
        }
        this.member = member;
    }

    /**
     * Unlike changeMembership, leaves memberCount alone.
     */
    public void setMember(boolean member) {
        this.member = member;
    }

    public boolean isShadowDisabled() {
        return activeShadow == 0;
    }
    
    public void setActiveShadow(int activeShadow) {
    	this.activeShadow = activeShadow;
    }
    
    public int getMemberCount() {
    	return memberCount;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public Picture loadAvatar(Context context)
    {
        return PictureManager.instance().getPicture(context, PictureManager.Type.kAvatar, avatarUrl);
    }

    public String getAuthClassUrl() {
        return authClassUrl;
    }

    public boolean isVip(){
        return vip == 1;
    }

    public enum GroupAction {
        Upgrade,
        Created, // 创建
        Quit, // 退群
        Dismiss, // 解散群
        Join,
        Join_Fail
    }
}
