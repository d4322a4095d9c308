/*
 * Stores chat messages as JSON rows in a table the caller names; ChatDbHelper creates
 * single_chat_msg and group_chat_msg. Each row has a generated row id, the message id in sid, the
 * chat id in cid and a time. Messages are written with insert or replace and read backwards in
 * time, one chat at a time, through queryPage, which returns a lastTime to pass into the next
 * call.
 */
package cn.weldalor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.cydevex.module.account.AccountManager;
import cn.cydevex.util.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDao {
    /**
     * The sid index serves hasMessage, and the (cid, time) index matches the filter and sort order
     * that queryPage uses.
     */
    public static void createTable(SQLiteDatabase db, String table) {
        String template = "create table if not exists %s(_id integer primary key, sid integer, " +
                "cid integer, time integer, data text not null);";
        String sql = String.format(template, table);
        db.execSQL(sql);

        String idxSid = "idx_" + table + "_sid";
        template = "create index if not exists %s on %s(sid);";
        sql = String.format(template, idxSid, table);
        db.execSQL(sql);

        String idxCidTime = "idx_" + table + "_cid_time";
        template = "create index if not exists %s on %s(cid, time);";
        sql = String.format(template, idxCidTime, table);
        db.execSQL(sql);
    }

    /**
     * lastTime is the time of the last row read, including the extra lookahead row, so the next
     * call can start from that row.
     */
    public static class PageResult {
        private ArrayList<MessageEntry> messages;
        private boolean hasMore;
        private long lastTime;
        public ArrayList<MessageEntry> getMessages(){
            return messages;
        }

        public long getLastTime() {
            return lastTime;
        }

        public boolean hasMore() {
            return hasMore;
        }
    }

    // 插入一条数据，返回ID值（正值为插入成功，负值插入失败）
    public static long insertMessage(Context context, String table, long id, long cid,
                                       long rangeTime, JSONObject data) {
        SQLiteDatabase database = ChatDbHelper.getInstance(context, AccountManager.getCurrent().getUid());
        ContentValues values = new ContentValues();
        values.put("sid", id);
        values.put("cid", cid);
        values.put("time", rangeTime);
        values.put("data", data.toString());
        return database.insert(table, null, values);
    }

    public static void replaceMessage(Context context, String table, long rowId, long id, long cid,
                                      long rangeTime, JSONObject data) {
        SQLiteDatabase database = ChatDbHelper.getInstance(context, AccountManager.getCurrent().getUid());
        ContentValues values = new ContentValues();
        values.put("_id", rowId);
        values.put("sid", id);
        values.put("cid", cid);
        values.put("time", rangeTime);
        values.put("data", data.toString());

        // Because _id is set, replace removes the row with that id and then inserts the new one,
        // so the row keeps its id and every other column is overwritten.
        database.replace(table, null, values);
    }

    public static void deleteMessage(Context context, String table, long rowId) {
        ChatDbHelper.getInstance(context, AccountManager.getCurrent().getUid())
                .delete(table, "_id=" + rowId, null);
    }

    // 通过chatId，删除所有的消息
    public static void deleteByChatId(Context context, String table, long chatId) {
        SQLiteDatabase database = ChatDbHelper.getInstance(context, AccountManager.getCurrent().getUid());
        if (TextUtils.isEmpty(table)) {
            return;
        }
        database.delete(table, "cid=" + chatId, null);
    }

    public static void deleteBeforeTime(Context context, String table, long time) {
        SQLiteDatabase database = ChatDbHelper.getInstance(context, AccountManager.getCurrent().getUid());
        if (TextUtils.isEmpty(table)) {
            return;
        }
        database.delete(table, "time<=" + time, null);
    }

    public static boolean hasMessage(Context context, String table, long messageId) {
        SQLiteDatabase database = ChatDbHelper.getInstance(context, AccountManager.getCurrent().getUid());
        // Matches on sid, the message id, not on the row id; returns true if at least one row
        // exists.
        Cursor cursor = database.query(table, null, "sid=" + messageId, null, null, null, null);
        boolean ret = cursor.moveToFirst();
        cursor.close();
        return ret;
    }

    public static class MessageEntry {
        public long id;
        public JSONObject content;
    }

    // time = 0， 表示从最新的一页开始读取
    public static PageResult queryPage(Context context, String table, long chatId, long time,
                                       int pageSize) {
        SQLiteDatabase database = ChatDbHelper.getInstance(context, AccountManager.getCurrent().getUid());

        PageResult ret = new PageResult();
        ArrayList<MessageEntry> messages = new ArrayList<>();
        ArrayList<Long> invalidMessages = new ArrayList<>();

        // A nonzero time keeps rows at or before it, so the row whose time came back as lastTime
        // is the first row of the next page.
        String timestr = time == 0 ? "" : " and time<=" + time;
        String sql = "SELECT _id,data,time FROM " + table;
        sql += " WHERE " + "cid" + "=" + chatId + timestr;
        sql += " ORDER BY " + "time" + " desc ";
        // One extra row is fetched only to tell whether another page exists: with pageSize 20, 21
        // rows set hasMore to true, while 20 or fewer mark this as the last page.
        sql += " LIMIT " + (pageSize + 1);

        Cursor cursor = database.rawQuery(sql, null);
        Logger.info("queryPageByChatIdOrderByTimeDesc count = " + cursor.getCount());

        if (cursor.getCount() > pageSize) {
            ret.hasMore = true;
        } else {
            ret.hasMore = false;
        }
        int index = 0;
        long lastRowId = -1;
        while (cursor.moveToNext()) {
            // The final row read, which is the lookahead row when hasMore is true, supplies
            // lastTime and lastRowId.
            if (index == cursor.getCount() - 1) {
                ret.lastTime = cursor.getLong(cursor.getColumnIndex("time"));
                lastRowId = cursor.getLong(cursor.getColumnIndex("_id"));
            }

            ++index;

            MessageEntry entry = new MessageEntry();
            entry.id = cursor.getLong(cursor.getColumnIndex("_id"));
            String data = cursor.getString(cursor.getColumnIndex("data"));
            try {
                entry.content = new JSONObject(data);
            } catch (JSONException e) {
                Logger.error("invalid data, id: " + entry.id);
                invalidMessages.add(entry.id);
                // An unparsable row is left out of the page and its id is kept so it can be
                // deleted after the cursor closes.
                continue;
            }
            messages.add(entry);
        }
        cursor.close();

        // The lookahead row is dropped only if it parsed into the list; with pageSize 20 and 21
        // valid rows, 20 are returned.
        if (ret.hasMore && !messages.isEmpty()
                && messages.get(messages.size() - 1).id == lastRowId) {
            messages.remove(messages.size()-1);
        }

        if (!invalidMessages.isEmpty()) {
            // deleteMessage gets its handle from getInstance, which returns this same handle for
            // the same uid, so all the deletes run inside this one transaction.
            database.beginTransaction();
            for (long id: invalidMessages) {
                deleteMessage(context, table, id);
            }
            database.setTransactionSuccessful();
            database.endTransaction();
        }

        ret.messages = messages;
        return ret;
    }
}
