/*
 * Keeps one row per chat in chat_info, keyed by chat id, holding a sort time and the chat's JSON,
 * and reads the rows back as ChatItem objects, newest first. Each method works on the current
 * account's database, which it gets from ChatDbHelper.
 */
package cn.weldalor.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import cn.cydevex.module.account.AccountManager;
import cn.weldalor.chat.ChatItem;

public class ChatInfoDao {
    static void createTable(SQLiteDatabase db) {
        db.execSQL("create table if not exists chat_info(_id integer primary key, range_time integer, data text not null);");
    }

    public static void saveChat(Context context, long cid, long rangeTime, JSONObject data) {
        SQLiteDatabase database = ChatDbHelper.getInstance(context, AccountManager.getCurrent().getUid());
        ContentValues values = new ContentValues();
        values.put("_id", cid);
        values.put("range_time", rangeTime);
        values.put("data", data.toString());
        // replace drops any row with the same _id before inserting, so saving a chat again updates
        // its data and range_time instead of adding a second row.
        database.replace("chat_info", null, values);
    }

    public static ArrayList<ChatItem> queryRecentChats(Context context, int limit) {
        SQLiteDatabase database = ChatDbHelper.getInstance(context, AccountManager.getCurrent().getUid());
        ArrayList<ChatItem> chats = new ArrayList<>();

        String sql = "SELECT data FROM chat_info ORDER BY range_time desc";
        // A limit of zero or below returns every chat; a limit of 20 appends " limit 20".
        if (limit > 0) {
            sql += " limit " + limit;
        }
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            String data = cursor.getString(cursor.getColumnIndex("data"));
            try {
                JSONObject jo = new JSONObject(data);
                chats.add(ChatItem.fromJson(jo));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return chats;
    }

    public static void deleteChat(Context context, long cid) {
        ChatDbHelper.getInstance(context, AccountManager.getCurrent().getUid())
                .delete("chat_info", "_id=" + cid, null);
    }
}
