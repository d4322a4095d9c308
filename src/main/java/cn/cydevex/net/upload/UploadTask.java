/*
 * Runs ResumableUploader's upload on a background thread, so upload() returns at once. The
 * caller's listener is wrapped at construction so that every progress, error and success callback
 * is posted to the main thread. The executor is one static thread shared by all instances, so
 * uploads run one at a time in the order they were submitted.
 */
package cn.cydevex.net.upload;

import android.os.Handler;
import android.os.Looper;

import cn.cydevex.d.upload.ResumableUploader;
import cn.cydevex.d.upload.ResumeStore;
import cn.cydevex.d.upload.UploadResult;
import cn.cydevex.d.upload.UploadService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A ResumableUploader that runs on its own thread: upload() returns at once, and the listener hears
 * progress, success and errors on the main thread.
 */
public class UploadTask extends ResumableUploader {
    /**
     * A second upload waits until the one before it has finished.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public UploadTask(UploadService service, ResumeStore store, final UploadListener listener) {
        super(service, store);
        // With a null listener no wrapper is installed.
        if (null == listener) {
            return;
        }
        // Bound to the main looper, so callbacks land on the main thread whichever thread builds
        // the task.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        setListener(new UploadListener() {
            @Override
            public void onProgress(final int max, final int progress) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(max, progress);
                    }
                });
            }

            @Override
            public void onError(final Exception error) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });
            }

            @Override
            public void onSuccess(final UploadResult result) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(result);
                    }
                });
            }
        });
    }

    @Override
    public void upload(final String filePath, final String fileName, final String ownerKey) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // UploadTask.super is needed because a plain super inside the Runnable would mean
                // the anonymous class's own superclass.
                UploadTask.super.upload(filePath, fileName, ownerKey);
            }
        });
    }
}
