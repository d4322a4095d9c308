/*
 * Holds one like record, a like id and the liking user's uid, filled by parse, which ignores null
 * input and returns this for chaining.
 */
package cn.obvalia.talk.ui.moments.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Like implements Serializable {
    private long likeId;
    private long uid;

    public Like() {
    }

    public Like parse(JSONObject jsonObject) {
        if(jsonObject != null) {
            this.likeId = jsonObject.optLong("");
            this.uid = jsonObject.optLong("uid");
        }

        return this;
    }

    public long getUid() {
        return this.uid;
    }
}
