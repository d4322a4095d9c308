/*
 * One report reason option with a numeric type and display text, read from and written back to
 * JSON under the same "mtype" and "content" keys.
 */
package com.alvevel.reading.util.report.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportOption {

    private int type;

    private String content;

    public void parse(JSONObject object) {
        if (object == null) {
            return;
        }
        // Missing keys give type 0 and empty content; a null object keeps the current values.
        type = object.optInt("mtype");
        content = object.optString("content");
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            object.put("mtype", type);
            object.put("content", content);
        } catch (JSONException ignored) {
        }
        return object.toString();
    }
}
