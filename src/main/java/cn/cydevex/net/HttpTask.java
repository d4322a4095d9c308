package cn.cydevex.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import cn.cydevex.EnumValue;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

/**
 * One request run on a thread pool. Subclasses do the blocking work in execute() and store the
 * outcome in result; the listener then gets the task on the main thread. A response that calls for
 * a new session (shouldLogout) is also posted on the EventBus as HttpEventType.kEventAuthFail.
 *
 * start() runs the task. Callers outside this package may also write execute(): the protected
 * no-argument execute() is out of their reach, so the call goes to the public execute(Void...),
 * which starts the task like start() and throws RejectedExecutionException when the pool is full.
 */
public abstract class HttpTask {
    public interface OnTaskFinishListener {
        void onTaskFinish(HttpTask task);
    }

    private static final Executor POOL = AsyncTask.THREAD_POOL_EXECUTOR;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Started and not yet finished or cancelled; cancelAll(tag) looks here. */
    private static final ArrayList<HttpTask> runningTasks = new ArrayList<>();

    public final String url;
    /** The client the request goes through; null at construction means the shared instance. */
    public final NetworkClient httpEngine;
    /** The JSON body; requestParams is the same object under the name some subclasses use. */
    public final JSONObject body;
    public final JSONObject requestParams;
    /** Whether the response is read as the server's JSON envelope (ret, msg, data). */
    public boolean parseJson = true;
    /** Set by execute(); response is the same object, filled in before the listener runs. */
    public NetworkClient.HttpResponse result;
    public NetworkClient.HttpResponse response;
    /** Whether an answer may come from a cache; PlainTask passes it on to the client. */
    protected boolean cached = true;

    private final OnTaskFinishListener listener;
    private volatile boolean cancelled;
    private Object tag;

    public HttpTask(String url, NetworkClient client, OnTaskFinishListener listener) {
        this(url, client, null, listener);
    }

    public HttpTask(String url, NetworkClient client, JSONObject body, OnTaskFinishListener listener) {
        this.url = url;
        this.httpEngine = null != client ? client : NetworkClient.getInstanceOrThrow();
        this.body = body;
        this.requestParams = body;
        this.listener = listener;
    }

    /**
     * The request itself, run on a pool thread. It sets result.
     */
    protected abstract void execute();

    public HttpTask start() {
        synchronized (runningTasks) {
            runningTasks.add(this);
        }
        try {
            POOL.execute(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        HttpTask.this.execute();
                    }
                    response = result;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            synchronized (runningTasks) {
                runningTasks.remove(this);
            }
            throw e;
        }
        return this;
    }

    /**
     * Same as start(), for callers that write task.execute() (see the class comment).
     */
    public final HttpTask execute(Void... unused) {
        return start();
    }

    private void finish() {
        synchronized (runningTasks) {
            runningTasks.remove(this);
        }
        if (cancelled) {
            return;
        }
        if (null != result && result.shouldLogout()) {
            EventBus.getDefault().post(new EnumValue(HttpEventType.kEventAuthFail));
        }
        if (null != listener) {
            listener.onTaskFinish(this);
        }
    }

    /**
     * The listener is not called after this. A request already sent still runs to its end.
     */
    public void cancel() {
        cancelled = true;
        synchronized (runningTasks) {
            runningTasks.remove(this);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * Cancels every running task whose tag equals the given one (an Activity, for example).
     */
    public static void cancelAll(Object tag) {
        ArrayList<HttpTask> matches = new ArrayList<>();
        synchronized (runningTasks) {
            for (HttpTask task : runningTasks) {
                if (null != tag && tag.equals(task.tag)) {
                    matches.add(task);
                }
            }
        }
        for (HttpTask task : matches) {
            task.cancel();
        }
    }
}
