/*
 * Holds one book's lock state as parsed from a response object; the status can also be set from a
 * LockType.
 */
package com.alvevel.reading.explain.model;

import com.alvevel.reading.book.data.LockType;

import org.json.JSONObject;

public class LockStatus {
    private long bookId;
    private int status;

    public void parse(JSONObject jsonData) {
        // A null object leaves the fields unchanged, and missing fields parse to 0.
        if (jsonData == null) {
            return;
        }
        bookId = jsonData.optLong("bookid");
        status = jsonData.optInt("status");
    }

    public long getBookId() {
        return bookId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(LockType lockType) {
        status = lockType.getValue();
    }

    // The book detail screen names the lock state its type.
    public int getType() {
        return getStatus();
    }

    public void setType(LockType lockType) {
        setStatus(lockType);
    }

}
