/*
 * Pages through the classes created by one owner from /im/class/create/list and keeps every parsed
 * GroupInfo, VIP groups included. The owner id is sent with each request.
 */
package com.alvevel.reading.classroom.data;

import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.notify.ApiListLoader;

import org.json.JSONObject;

public class ClassCreateListAll extends ApiListLoader {
    private final long owner;

    public ClassCreateListAll(long owner) {
        this.owner = owner;
    }

    protected GroupInfo parseClass(JSONObject jsonObject) {
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.parseDetail(jsonObject);
        return groupInfo;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseClass(jsonObject);
    }

    @Override
    protected void fillParams(JSONObject jsonObject) {
        try {
            super.fillParams(jsonObject);
            // Put after the base parameters, so this owner value replaces any "owner" key the base
            // class set.
            jsonObject.put("owner", owner);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    protected String getPath() {
        return "/im/class/create/list";
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
