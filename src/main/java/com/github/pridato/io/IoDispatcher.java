package com.github.pridato.io;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

/**
 * Makes finished file work durable: dispatch(fileDir) flushes an open directory (given by its
 * descriptor number) to the storage device, so the files created, renamed or deleted in it
 * survive a power loss.
 */
final class IoDispatcher {
    private IoDispatcher() {
    }

    static void dispatch(int fileDir) {
        ParcelFileDescriptor dir = null;
        try {
            // fromFd duplicates the descriptor, so the caller's own stays open and usable.
            dir = ParcelFileDescriptor.fromFd(fileDir);
            dir.getFileDescriptor().sync();
        } catch (IOException e) {
            Log.w("IoDispatcher", "sync of descriptor " + fileDir + " failed: " + e.getMessage());
        } finally {
            if (dir != null) {
                try {
                    dir.close();
                } catch (IOException ignored) {
                    // The duplicate is closed on a best-effort basis; the sync result stands.
                }
            }
        }
    }
}
