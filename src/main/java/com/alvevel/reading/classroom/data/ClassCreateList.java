/*
 * Pages through the classes created by one owner from /im/class/create/list. VIP groups are
 * dropped when items are parsed, and moveToFront can swap one loaded class into the first
 * position.
 */
package com.alvevel.reading.classroom.data;

import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.notify.ApiListLoader;

import org.json.JSONObject;

public class ClassCreateList extends ApiListLoader {
    private final long owner;

    public ClassCreateList(long owner){
        this.owner = owner;
    }

    protected GroupInfo parseClass(JSONObject jsonObject) {
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.parseDetail(jsonObject);
        // VIP groups give null instead of a GroupInfo.
        if (groupInfo.isVip()) {
            return null;
        } else {
            return groupInfo;
        }
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseClass(jsonObject);
    }

    @Override
    protected void fillParams(JSONObject jsonObject){
        try {
            super.fillParams(jsonObject);
            // The owner is added after the base parameters, so it replaces any "owner" key the
            // base class put.
            jsonObject.put("owner", owner);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Scans the loaded items for a matching dialog id. It returns 0 both when the match is the
     * first item and when nothing matches.
     */
    private int indexOfClass(long dialog){
        for (int i = 0; i < getCount(); i++){
            GroupInfo groupInfo = (GroupInfo) getItem(i);
            if (groupInfo.getDialogId() == dialog){
                return i;
            }
        }
        return 0;
    }

    public boolean moveToFront(long dialog){
        int pos = indexOfClass(dialog);
        // Position 0 means the class is already first or was not found, so nothing moves and false
        // is returned. Otherwise the found item and the first item trade places: for items A,B,C
        // with C's dialog id, the order becomes C,B,A.
        if (pos != 0){
            Object old = items.get(pos);
            items.set(pos, items.get(0));
            items.set(0, old);
            return true;
        }else{
            return false;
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
