/*
 * Pages through the picture books of one business id at a chosen difficulty. Each book gets the
 * level info stored for its level, and read records are kept by book id for getAssign. Each
 * response supplies its records and level info before its items are parsed.
 */
package com.alvevel.reading.classroom.data;

import android.util.SparseArray;

import cn.obvalia.talk.notify.ApiListLoader;
import com.alvevel.reading.book.data.BookInfo;
import com.alvevel.reading.classroom.homework.ReadRecord;
import com.alvevel.reading.level.model.LevelInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClassLevelList extends ApiListLoader {

    private final long bussId;
    /**
     * Stays 0 until setDifficulty is called; fillParams reads the current value for each page
     * request.
     */
    private int difficulty;
    private final android.support.v4.util.LongSparseArray<ReadRecord> assigns = new android.support.v4.util.LongSparseArray<>();
    private final SparseArray<LevelInfo> levelInfos = new SparseArray<>();

    public ClassLevelList(long bussId) {
        this.bussId = bussId;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
    }

    @Override
    protected void fillParams(JSONObject jsonObject) {
        try {
            super.fillParams(jsonObject);
            jsonObject.putOpt("difficulty", difficulty);
            jsonObject.putOpt("bussid", bussId);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    protected BookInfo parseLevel(JSONObject jsonObject) {
        BookInfo bookInfo = new BookInfo();
        bookInfo.parseJson(jsonObject);
        // Looks up the level info by the book's level. It is null when no level info with that
        // level has come from this response or an earlier one.
        bookInfo.setLevelInfo(levelInfos.get(bookInfo.getLevel()));
        return bookInfo;
    }

    @Override
    protected Object parseItem(JSONObject jsonObject) {
        return parseLevel(jsonObject);
    }

    @Override
    protected void parseResponse(JSONObject jsonObject) {
        // Records build up across pages; a later record for the same book id replaces the earlier
        // one.
        JSONArray assignJson = jsonObject.optJSONArray("assigns");
        ArrayList<ReadRecord> readRecords = ReadRecord.parseList(assignJson);
        for (ReadRecord readRecord :readRecords){
            assigns.put(readRecord.getBookId(), readRecord);
        }

        JSONObject levelJson = jsonObject.optJSONObject("levelinfo");
        if (levelJson != null){
            LevelInfo levelInfo = new LevelInfo();
            levelInfo.parse(levelJson);
            // A response carries at most one level info. It is stored by its level so that later
            // pages at the same level still find it.
            levelInfos.put(levelInfo.getLevel(), levelInfo);
        }
        // The page's items are parsed here (parseLevel), after their level info is stored: parsed
        // before it, the first page's books had none, which PictureBookGridAdapter dereferences.
        super.parseResponse(jsonObject);
    }

    public ReadRecord getAssign(long bookId) {
        return assigns.get(bookId);
    }

    @Override
    protected String getPath() {
        return "/ugc/picturebook/class/level/list";
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
