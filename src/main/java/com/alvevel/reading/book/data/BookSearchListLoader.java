/*
 * Pages through book search results using the ApiListLoader base, sending the current key to the
 * search list path. Each response's levels array is merged into levelMap. Each item becomes a
 * BookInfo whose LevelInfo is looked up there by level number.
 */
package com.alvevel.reading.book.data;

import android.util.SparseArray;

import cn.obvalia.talk.notify.ApiListLoader;
import com.alvevel.reading.level.model.LevelInfo;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookSearchListLoader extends ApiListLoader {
    /**
     * Keyed by level number. This code only adds or replaces entries, never removes them, so
     * levels from earlier pages and keys stay.
     */
    private final SparseArray<LevelInfo> levelMap = new SparseArray<>();

    private String key;

    public BookSearchListLoader(String key) {
        super();

        this.key = key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    protected String getPath() {
        return "/ugc/picturebook/search/list";
    }

    @Override
    @SneakyThrows
    protected void fillParams(JSONObject json) {
        super.fillParams(json);

        // putOpt skips a null value, so a null key sends no key field at all.
        json.putOpt("key", key);
    }

    @Override
    protected void onResult(JSONObject result) {
        super.onResult(result);

        JSONArray levels = result.optJSONArray("levels");
        if (levels != null) {
            JSONObject json;
            int length = levels.length();
            for (int i = 0; i < length; i++) {
                json = levels.optJSONObject(i);
                if (json != null) {
                    LevelInfo info = new LevelInfo();
                    info.parse(json);
                    levelMap.put(json.optInt("level"), info);
                }
            }
        }
    }

    @Override
    protected Object parse(JSONObject item) {
        return parseBook(item);
    }

    protected BookInfo parseBook(JSONObject item) {
        BookInfo book = new BookInfo();
        book.parseJson(item);
        // The book gets null when no level with its number has been stored.
        book.setLevelInfo(levelMap.get(book.getLevel()));

        return book;
    }
}
