/*
 * Creates the note_draft table, with a title, content, creation and update times and photos text
 * for each draft, plus an index on u_time.
 */
package cn.weldalor.database;

import android.database.sqlite.SQLiteDatabase;

public class NoteDraftDao {
    public static void createTable(SQLiteDatabase db) {
        String table = "note_draft";
        String sql = "create table if not exists " + table
                + "(_id integer primary key, title text, content text, c_time integer, u_time" +
                " integer, photos text not null);";
        db.execSQL(sql);

        String colUTime = "u_time";
        String index = "idx_" + table + "_" + colUTime;
        sql = "create index if not exists " + index + " on " + table + "(" + colUTime + ");";
        db.execSQL(sql);
    }
}
