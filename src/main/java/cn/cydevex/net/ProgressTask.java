/*
 * Runs a download through the engine and relays its progress to the listener on the main handler's
 * thread. execute wraps the listener so each callback is posted rather than run on the thread
 * doing the download, and both constructors set parseJson to false.
 */
package cn.cydevex.net;

import android.os.Handler;

import org.json.JSONObject;

/**
 * 附带进度的http访问:下载文件等需要反馈下载进度的任务
 */
public class ProgressTask extends HttpTask {
    /**
     * new Handler() binds to the Looper of the thread that first loads this class, so that thread
     * must have one; posted progress runs there.
     */
    private static Handler mainHandler = new Handler();

    public interface ProgressListener {
        void onProgress(int totalLen, int downloadLen);
    }

    public final String tag;
    private boolean resumable;
    private boolean silent;

    private int bufferSize = 200;

    private ProgressListener progressListener;

    public ProgressTask(String url, NetworkClient client, String tag, OnTaskFinishListener listener) {
        super(url, client, listener);
        parseJson = false;
        this.tag = tag;
    }

    public ProgressTask(String url, NetworkClient client, String tag, JSONObject body, boolean resumable, boolean silent, OnTaskFinishListener listener) {
        super(url, client, body, listener);
        parseJson = false;
        this.tag = tag;
        this.resumable = resumable;
        this.silent = silent;
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    @Override
    protected void execute() {
        ProgressListener listener = null;
        if (null != progressListener) {
            listener = new ProgressListener() {
                @Override
                public void onProgress(final int totalLen, final int downloadLen) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Read again when the post runs, so a listener cleared with
                            // setProgressListener(null) after the download starts gets no late
                            // updates.
                            if (null != progressListener) {
                                progressListener.onProgress(totalLen,downloadLen);
                            }
                        }
                    });
                }
            };
        }
        result = httpEngine.download(url, tag, body, resumable,silent, listener, bufferSize);
    }
}
