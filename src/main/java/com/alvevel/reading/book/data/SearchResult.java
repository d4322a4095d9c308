/*
 * Collects the books, users and levels of one combined search. The getters return the live
 * collections, so BookSearchApi fills them in place, and clear empties all three at once.
 */
package com.alvevel.reading.book.data;

import android.annotation.SuppressLint;

import cn.cydevex.module.account.UserInfo;
import com.alvevel.reading.level.model.LevelInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchResult {
    private List<BookInfo> bookList = new ArrayList<>();
    private List<UserInfo> userList = new ArrayList<>();
    /**
     * Suppresses the lint advice to use SparseArray for Integer keys, keeping a HashMap.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, LevelInfo> levelMap = new HashMap<>();

    public List<BookInfo> getBooks() {
        return bookList;
    }

    public List<UserInfo> getUsers() {
        return userList;
    }

    public HashMap<Integer, LevelInfo> getLevels() {
        return levelMap;
    }

    public void clear() {
        bookList.clear();
        userList.clear();
        levelMap.clear();
    }
}
