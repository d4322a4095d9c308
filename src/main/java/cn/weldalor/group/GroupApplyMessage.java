/*
 * A request to join a group, holding the ask id, a timestamp in seconds, the group and the
 * applicant, that round-trips through JSON for the manager's file and the server's list.
 */
package cn.weldalor.group;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.module.account.UserInfo;
import cn.weldalor.model.GroupInfo;

public class GroupApplyMessage implements Serializable {

    private long askId;
    private long timestamp;
    private GroupInfo group;
    private UserInfo user;

    /**
     * Missing numeric fields become 0 through optLong. Returns this so it can be chained after
     * new.
     */
    public GroupApplyMessage fromJson(JSONObject json) {
        askId = json.optLong("askid");
        timestamp = json.optLong("");
        group = new GroupInfo().parseInfo(json.optJSONObject("group"));
        user = new UserInfo().fromJson(json.optJSONObject("user"));
        return this;
    }

    /**
     * Dereferences group and user, so both must be set, e.g. by fromJson, before this is called.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("askid", askId);
            json.put("", timestamp);
            json.put("group", group.infoToJson());
            json.put("user", user.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public long getAskId() {
        return askId;
    }

    public GroupInfo getGroup() {
        return group;
    }

    public UserInfo getUser() {
        return user;
    }

    /**
     * The stored value is in seconds; e.g. 1500 becomes 1500000 ms.
     */
    public long getTimestampMillis() {
        return timestamp * 1000;
    }
}
