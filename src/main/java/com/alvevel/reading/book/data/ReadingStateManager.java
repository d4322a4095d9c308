/*
 * Holds the id of the book currently bound, in one instance shared across the process: bindBook
 * stores it and signals completion, getBookId reads it, and reset sets it back to 0.
 */
package com.alvevel.reading.book.data;

import android.content.Context;

/**
 * 阅读状态管理器
 */

public class ReadingStateManager {
    public interface Callback2 {
        void onComplete();
    }
    public static class NoOpCallback implements Callback2 {
        @Override
        public void onComplete() {
            // 空实现
        }
    }

    private static class SingletonHolder {
        private static final ReadingStateManager instance = new ReadingStateManager();
    }

    public static ReadingStateManager getInstance() {
        return SingletonHolder.instance;
    }

    private int bookId;

    /**
     * With a null context or bookInfo nothing is stored and the callback is not called, so a
     * caller waiting on the callback gets no signal.
     */
    public void bindBook(Context context, int bookId, BookInfo bookInfo, Callback2 callback) {
        if (null == context || null == bookInfo) {
            return;
        }

        this.bookId = bookId;
        if (null != callback) {
            callback.onComplete();
        }
    }

    public int getBookId() {
        return this.bookId;
    }

    public void reset() {
        this.bookId = 0;
    }
}
