/*
 * Turns a JSON array of reading records into a list of time and book-id pairs. parse is private,
 * so records are filled only through parseList.
 */
package com.alvevel.reading.classroom.homework;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadRecord {
    private long time;
    private long bookId;

    private void parse(JSONObject jsonObject) {
        time = jsonObject.optLong("time");
        bookId = jsonObject.optLong("bookid");
    }

    /**
     * Always returns a non-null list. Null or empty input gives an empty list, and slots that are
     * not objects are skipped, so [{"time":5,"bookid":9}, 3] yields one record with time 5 and
     * book id 9.
     */
    public static ArrayList<ReadRecord> parseList(JSONArray jsonArray) {
        ArrayList<ReadRecord> result = new ArrayList<>();
        if (null != jsonArray && jsonArray.length() > 0) {
            int count = jsonArray.length();
            for (int i = 0; i < count; ++i) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (null != jsonObject) {
                    ReadRecord record = new ReadRecord();
                    record.parse(jsonObject);
                    result.add(record);
                }
            }
        }

        return result;
    }

    public long getBookId() {
        return bookId;
    }

    public long getTime() {
        return time;
    }
}
