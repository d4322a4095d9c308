/*
 * Process-wide holder for the share-record A/B test case, created lazily on the first getInstance
 * call.
 */
package com.alvevel.reading.book.data;

import com.alvevel.reading.util.abtest.AbTestCase;

public class PictureBookManager {

    /**
     * Loading this holder class creates the single instance on first access, which JVM class
     * initialization makes thread-safe.
     */
    private static class InstanceHolder {
        private static final PictureBookManager INSTANCE = new PictureBookManager();
    }

    public static PictureBookManager getInstance() {
        return PictureBookManager.InstanceHolder.INSTANCE;
    }

    public AbTestCase shareRecord;

    public void setShareRecord(AbTestCase shareRecord) {
        this.shareRecord = shareRecord;
    }

    public boolean isAvailable() {
        return true;
    }
}
