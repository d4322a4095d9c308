/*
 * Holds one shell packet: its id, owner, how many shells and parts it has, how many have been
 * grabbed, the current user's own grab count, its type and its wish text. fromJson and toJson use
 * the same JSON keys. The class is Serializable so a whole instance can be put into an Intent
 * extra. getWishText and isSingle work together: a packet with no wish text shows a localized
 * default chosen by its type.
 */
package com.alvevel.reading.shellpager.model;

import android.text.TextUtils;

import cn.cydevex.util.Logger;
import cn.obvalia.talk.app.TalkApplication;

import com.alvevel.reading.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ShellPaper implements Serializable {

    private long shellPaperId;
    private long uid;
    private int grabCount;
    private int partCount;
    private int grabShellCount;
    private int totalShellCount;
    private int status;
    private int myGrabCount;
    private String wishText;

    private int htype;

    /**
     * A null object leaves every field as it was; missing keys read as 0 for numbers and as an
     * empty string for the wish text.
     */
    public void fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        shellPaperId = jsonObject.optLong("id");
        uid = jsonObject.optLong("uid");
        grabCount = jsonObject.optInt("grabcn");
        partCount = jsonObject.optInt("partcn");
        grabShellCount = jsonObject.optInt("grabshellcn");
        totalShellCount = jsonObject.optInt("totalshellcn");
        status = jsonObject.optInt("status");
        htype = jsonObject.optInt("htype");
        wishText = jsonObject.optString("wishtext");
        myGrabCount = jsonObject.optInt("mygrabcn");
    }

    /**
     * Overwrites this instance's fields with the other's, so existing holders of this object see
     * the new state; a null argument throws NullPointerException.
     */
    public void copyFrom(ShellPaper paper) {
        shellPaperId = paper.shellPaperId;
        status = paper.status;
        uid = paper.uid;
        totalShellCount = paper.totalShellCount;
        grabShellCount = paper.grabShellCount;
        grabCount = paper.grabCount;
        partCount = paper.partCount;
        myGrabCount = paper.myGrabCount;
        htype = paper.htype;
        wishText = paper.wishText;
    }

    public long getId() {
        return shellPaperId;
    }

    public void setId(long id) {
        this.shellPaperId = id;
    }

    public long getUid() {
        return uid;
    }

    public int getGrabCount() {
        return grabCount;
    }

    public int getPartCount() {
        return partCount;
    }

    public int getGrabShellCount() {
        return grabShellCount;
    }

    public int getTotalShellCount() {
        return totalShellCount;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The fallback is only returned, never stored, so toJson still writes the raw, possibly empty,
     * text.
     */
    public String getWishText() {
        if (TextUtils.isEmpty(wishText)) {
            if (isSingle()) {
                return TalkApplication.getInstance().getString(R.string.shell_paper_single_wish_text);
            } else {
                return TalkApplication.getInstance().getString(R.string.shell_paper_group_wish_text);
            }
        }
        return wishText;
    }

    /**
     * Only ever increases the count, e.g. with myGrabCount 2, raiseMyGrabCount(1) keeps 2 and
     * raiseMyGrabCount(3) sets 3.
     */
    public void raiseMyGrabCount(int count) {
        if (myGrabCount < count) {
            myGrabCount = count;
        }
    }

    public boolean isSingle() {
        // Only htype 0 counts as single; any other value, including unknown ones, is treated as a
        // group packet.
        return htype == 0;
    }

    public boolean hasMyGrabbed() {
        return myGrabCount > 0;
    }

    public int getMyGrabCount() {
        return myGrabCount;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            json.put("id", shellPaperId);
            json.put("uid", uid);
            json.put("status", status);
            json.put("grabshellcn", grabShellCount);
            json.put("totalshellcn", totalShellCount);
            json.put("grabcn", grabCount);
            json.put("partcn", partCount);
            json.put("mygrabcn", myGrabCount);
            json.put("htype", htype);
            // When wishText is null, org.json drops the key instead of writing null, and fromJson
            // then reads it back as an empty string.
            json.put("wishtext", wishText);
        } catch (JSONException e) {
            // The exception is only logged, so the caller still gets whatever keys were put before
            // the failure.
            Logger.error(e.getMessage());
        }

        return json;
    }
}
