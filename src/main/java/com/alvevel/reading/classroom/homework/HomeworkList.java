/*
 * Loads the homework list for one group, or its history, by extending the shared list loader.
 * listType picks the endpoint, the buss id goes into the request body, and each listed item
 * becomes a HomeworkInfo. Besides the items, each response fills book, user and level tables, a
 * set of display flags and counts, tip text and a GroupInfo, all kept as state read through the
 * getters. removeHomework drops one item locally and notifies listeners without sending any
 * request to the server.
 */
package com.alvevel.reading.classroom.homework;

import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.module.account.UserInfo;
import cn.weldalor.model.GroupInfo;
import cn.obvalia.talk.notify.ApiListLoader;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.level.model.LevelInfo;

public class HomeworkList extends ApiListLoader {
    private final long bussId;
    /**
     * 0 selects the current list; any other value selects the history list.
     */
    private final int listType;
    private int headcount;
    private boolean isShowAssignedTip;
    private boolean isShowInvitedTip;
    private boolean haveHistory;
    private int memberCn;
    private int flowerCn;
    private GroupInfo groupInfo;
    private boolean isShowPublishBt;
    private boolean isShowAddAdmin;
    private String addAdminTips;
    private final LongSparseArray<BookInfo> books = new LongSparseArray<>();
    private final LongSparseArray<UserInfo> users = new LongSparseArray<>();
    private final SparseArray<LevelInfo> levels = new SparseArray<>();

    public HomeworkList(long bussId, int listType) {
        super();
        this.bussId = bussId;
        this.listType = listType;
    }

    @Override
    protected String getPath() {
        // For example, listType 0 requests "/ugc/homework/list", while 1 or any other value
        // requests "/ugc/homework/history/list".
        if (0 == listType) {
            return "/ugc/homework/list";
        }

        return "/ugc/homework/history/list";
    }

    @Override
    protected void fillQueryBody(JSONObject jsonObject) {
        super.fillQueryBody(jsonObject);
        try {
            jsonObject.put("bussid", bussId);
        } catch (JSONException e) {
            // Rethrows the checked JSONException unchecked, so the override keeps the base
            // signature.
            throw sneakyThrow(e);
        }
    }

    protected HomeworkInfo parseHomework(JSONObject jsonObject) {
        HomeworkInfo info = new HomeworkInfo();
        info.parse(jsonObject);

        return info;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseHomework(jsonObject);
    }

    @Override
    protected void handleQueryResult(JSONObject result) {
        super.handleQueryResult(result);
        JSONArray objJsArrays = result.optJSONArray("bookinfos");
        // Null slots are skipped, and each table keeps the last entry for a repeated key. This
        // class never empties these tables, so entries from earlier pages stay.
        if (objJsArrays != null && objJsArrays.length() > 0) {
            int count = objJsArrays.length();
            for (int i = 0; i < count; ++i) {
                JSONObject jsonBook = objJsArrays.optJSONObject(i);
                if (null != jsonBook) {
                    BookInfo bookInfo = new BookInfo();
                    bookInfo.parseJson(jsonBook);
                    books.put(bookInfo.getBookId(), bookInfo);
                }
            }
        }

        objJsArrays = result.optJSONArray("users");
        if (objJsArrays != null && objJsArrays.length() > 0) {
            int count = objJsArrays.length();
            for (int i = 0; i < count; ++i) {
                JSONObject jsonUser = objJsArrays.optJSONObject(i);
                if (null != jsonUser) {
                    UserInfo user = new UserInfo();
                    user.fromJson(jsonUser);
                    // Users are keyed by the raw "id" field of their JSON, and getUser looks them
                    // up by that same value.
                    users.put(jsonUser.optLong("id"), user);
                }
            }
        }

        objJsArrays = result.optJSONArray("levelinfos");
        if (objJsArrays != null && objJsArrays.length() > 0) {
            int count = objJsArrays.length();
            for (int i = 0; i < count; ++i) {
                JSONObject jsonLevelInfo = objJsArrays.optJSONObject(i);
                if (null != jsonLevelInfo) {
                    LevelInfo levelInfo = new LevelInfo();
                    levelInfo.parse(jsonLevelInfo);
                    // Levels are keyed by each entry's "level" field, which serves as the int key
                    // of the SparseArray.
                    levels.put(jsonLevelInfo.optInt("level"), levelInfo);
                }
            }
        }

        // These fields are overwritten on every result, so they always reflect the latest page.
        // Absent keys become 0, false or an empty string.
        headcount = result.optInt("headcount");
        isShowAssignedTip = result.optBoolean("isshowassignedtip");
        isShowInvitedTip = result.optBoolean("isshowinvitedtip");
        haveHistory = result.optBoolean("ishavehistory");
        memberCn = result.optInt("textmembercn");
        flowerCn = result.optInt("textflowercn");
        isShowPublishBt = result.optBoolean("isshowpublishbt");
        addAdminTips = result.optString("addadmintips");
        isShowAddAdmin = result.optBoolean("isshowaddadmin");

        JSONObject objGroupInfo = result.optJSONObject("groupinfo");
        // A new GroupInfo replaces the previous one on every result, even when "groupinfo" is
        // absent.
        GroupInfo groupInfo = new GroupInfo();
        groupInfo.parseInfo(objGroupInfo);
        setGroupInfo(groupInfo);
    }

    public int getHomeworkCount() {
        return getCount();
    }

    /**
     * The cast holds because parseItem here only produces HomeworkInfo objects.
     */
    public HomeworkInfo getHomework(int index) {
        return (HomeworkInfo) getItem(index);
    }

    public LongSparseArray<BookInfo> getBooks() {
        return books;
    }

    /**
     * An unknown id returns a blank UserInfo instead of null.
     */
    public UserInfo getUser(long uid) {
        UserInfo userInfo = users.get(uid);

        if (null == userInfo) {
            return new UserInfo();
        }

        return userInfo;
    }

    public int getHeadCount() {
        return headcount;
    }

    public boolean isShowAssignedTipFlag() {
        return isShowAssignedTip;
    }

    public boolean isShowInvitedTipFlag() {
        return isShowInvitedTip;
    }

    public boolean hasHistory() {
        return haveHistory;
    }

    public int getMemberCn() {
        return memberCn;
    }

    public int getFlowerCn() {
        return flowerCn;
    }

    public boolean isShowPublishBtFlag() {
        return isShowPublishBt;
    }

    public boolean isShowAddAdminFlag() {
        return isShowAddAdmin;
    }

    public String getAddAdminTips() {
        return addAdminTips;
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    private void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    /**
     * HomeworkInfo does not override equals, so only the very instance passed in is removed.
     * notifyListUpdate then tells listeners the list has changed.
     */
    public void removeHomework(HomeworkInfo homeworkInfo) {
        this.items.remove(homeworkInfo);
        notifyListUpdate();
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
