/*
 * Extends the book keyword search with a business id so that results can carry read records,
 * stored by book id for getAssign. The base loader parses the books first, and then the response's
 * assigns are added.
 */
package com.alvevel.reading.classroom.data;

import com.alvevel.reading.book.data.BookSearchListLoader;
import com.alvevel.reading.classroom.homework.ReadRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassSearchList extends BookSearchListLoader {
    /**
     * Stays 0 until setBussId is called; fillParams sends the current value with each request.
     */
    private long bussId;

    public void setBussId(long bussId) {
        this.bussId = bussId;
    }

    public ClassSearchList(String keywords){
        super(keywords);
    }

    private final android.support.v4.util.LongSparseArray<ReadRecord> assigns = new android.support.v4.util.LongSparseArray<>();

    public ReadRecord getAssign(long bookId){
        return assigns.get(bookId);
    }

    @Override
    protected void fillParams(JSONObject jsonObject) {
        try {
            super.fillParams(jsonObject);
            jsonObject.putOpt("bussid", bussId);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) {
        super.parseResponse(jsonObject);

        // Records build up across responses; a later record for the same book id replaces the
        // earlier one.
        JSONArray assignJson = jsonObject.optJSONArray("assigns");
        ArrayList<ReadRecord> readRecords = ReadRecord.parseList(assignJson);
        for (ReadRecord readRecord :readRecords){
            assigns.put(readRecord.getBookId(), readRecord);
        }
    }

    @Override
    protected String getPath() {
        return "/ugc/picturebook/class/search/list";
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
