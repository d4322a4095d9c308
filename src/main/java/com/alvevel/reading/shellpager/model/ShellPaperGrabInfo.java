/*
 * Holds one grab record: the grabbing uid, the raw "ut" value and how many shells were taken;
 * missing keys read as 0 and a null object changes nothing.
 */
package com.alvevel.reading.shellpager.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ShellPaperGrabInfo implements Serializable {

    private long id;
    private long uid;
    private long ut;
    private int grabShellCount;

    public void fromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        id = jsonObject.optLong("id");
        uid = jsonObject.optLong("uid");
        // getTime returns this value exactly as sent, with no unit conversion.
        ut = jsonObject.optLong("ut");
        grabShellCount = jsonObject.optInt("grabshellcn");
    }

    public long getUid() {
        return uid;
    }

    public long getTime() {
        return ut;
    }

    public int getGrabShellCount() {
        return grabShellCount;
    }

}
