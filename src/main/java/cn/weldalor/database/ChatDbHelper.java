/*
 * Opens one SQLite database per user id, named "db_" plus the uid at schema version 4, and hands
 * out its writable handle through a static cache that holds one helper at a time. The DAOs here
 * pass the current account's uid on each call, so a change of account closes the previous helper
 * and opens that user's file.
 */
package cn.weldalor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.cydevex.util.Logger;

public class ChatDbHelper extends SQLiteOpenHelper {
    private static ChatDbHelper instance;

    private long uid;
    private SQLiteDatabase database;

    private ChatDbHelper(Context context, long uid) {
        super(context, "db_" + uid, null, 4);
        Logger.info("uid: " + uid);
        this.uid = uid;
        this.database = getWritableDatabase();
    }

    /**
     * Returns the cached handle when the uid matches; a different uid closes the old helper first,
     * which also closes any handle callers obtained from it.
     */
    public static SQLiteDatabase getInstance(Context context, long uid) {
        if (instance != null) {
            if (instance.uid != uid) {
                instance.close();
                instance = null;
            }
        }

        if (instance == null) {
            instance = new ChatDbHelper(context, uid);
        }
        return instance.database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MessageDao.createTable(db, "single_chat_msg");
        MessageDao.createTable(db, "group_chat_msg");
        ChatInfoDao.createTable(db);
        NoteDraftDao.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade and downgrade only rerun onCreate, whose "if not exists" statements add missing
        // tables and indexes but leave existing tables and their columns as they are.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
