/*
 * Lock states sent as the unlock action and compared with LockStatus values in BookInfo.isLocked.
 */
package com.alvevel.reading.book.data;

public enum LockType {
    unlock(0), signInLock(1), shareLock(2);

    LockType(int value) {
        this.value = value;
    }

    private final int value;

    public int getValue() {
        return value;
    }
}
