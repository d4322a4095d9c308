/*
 * Uploads a video file through a resumable upload service whose HTTP calls carry the app's common
 * parameters. UpVideoClient adds fillCommonParams to both the JSON post and the byte upload before
 * handing them to the parent class. init must run before getInstance, which returns null until
 * then; the uploader's base URL is the one getUrl returns at init time.
 */
package cn.obvalia.talk.common.track;

import android.annotation.SuppressLint;
import android.content.Context;

import cn.cydevex.net.NetworkClient;
import cn.cydevex.d.upload.ResumableUploader;
import cn.cydevex.d.upload.ResumeStore;
import cn.cydevex.net.upload.UploadClient;
import cn.cydevex.d.upload.UploadService;
import cn.cydevex.net.upload.UploadTask;
import cn.obvalia.talk.app.AppComponents;

import org.json.JSONObject;

public class UpVideoUploader {

    private static class UpVideoClient extends UploadClient {

        public UpVideoClient(final String url, final NetworkClient client) {
            super(url, client);
        }

        @Override
        protected NetworkClient.HttpResponse post(String action, final JSONObject req) {
            // Fills req in place before the parent sends it.
            ApiHelper.fillCommonParams(req);
            return super.post(action, req);
        }

        @Override
        protected NetworkClient.HttpResponse uploadBytes(String action, JSONObject meta, String fieldName, final byte[] bytes) {
            ApiHelper.fillCommonParams(meta);
            return super.uploadBytes(action, meta, fieldName, bytes);

        }
    }


    private final UploadService uploader;
    private final ResumeStore fileStore;


    /**
     * The resume store is built on the application context, so the singleton does not hold the
     * caller's context.
     */
    private UpVideoUploader(final Context context, final String baseUrl, final NetworkClient taskManager) {
        this.uploader = new UpVideoClient(baseUrl, taskManager);
        this.fileStore = new ResumeStore(context.getApplicationContext());
    }

    @SuppressLint("StaticFieldLeak")
    private static UpVideoUploader instance;
    public static void init(final Context context) {
        NetworkClient taskManager = AppComponents.getNetworkClient();
        instance = new UpVideoUploader(context, ApiHelper.getUrl(""), taskManager);
    }

    public static UpVideoUploader getInstance() {
        return instance;
    }

    /**
     * Each call creates a new UploadTask that shares this uploader and resume store, and calls
     * task.upload before returning it.
     */
    public UploadTask upload(final String filePath, final String selfUserID, final ResumableUploader.UploadListener listener) {
        UploadTask task = new UploadTask(uploader, fileStore, listener);
        task.upload(filePath, selfUserID, "palfish_live_upvideo");

        return task;
    }
}
