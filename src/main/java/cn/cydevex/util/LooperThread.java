/*
 * A thread that runs its own Looper and hands each message to the subclass's onMessage on that
 * thread. Messages enqueued before run creates the Handler are buffered and replayed in order;
 * after quit, enqueue drops them silently.
 */
package cn.cydevex.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;

public abstract class LooperThread extends Thread {

    private Looper looper;
    private Handler handler;
    private ArrayList<Message> pendingMessages = new ArrayList<>();

    public void quit() {
        if (this.looper != null) {
            this.looper.quit();
            this.looper = null;
            this.handler = null;
        }
    }

    protected abstract void onMessage(Message msg);

    /**
     * The lock is taken only when no handler is set. Inside it, a live list means the loop has not
     * started yet, and a null list means run already finished its setup and quit was called.
     */
    public void enqueue(Message msg) {
        Handler h = this.handler;
        if (h == null) {
            synchronized (this) {
                h = this.handler;
                if (h == null) {
                    if (this.pendingMessages != null) {
                        this.pendingMessages.add(msg);
                    }
                    return;
                }
            }
        }

        h.sendMessage(msg);
    }

    @Override
    public void run() {
        Logger.verbose("enter");
        Looper.prepare();
        this.looper = Looper.myLooper();
        Handler localHandler = new LooperHandler();

        // Replaying and publishing the handler under the same lock stops a concurrent enqueue from
        // jumping ahead of buffered messages or landing in a list nobody reads.
        synchronized (this) {
            for (Message msg : pendingMessages) {
                localHandler.sendMessage(msg);
            }
            this.handler = localHandler;
            this.pendingMessages = null;
        }

        Looper.loop();
        Logger.verbose("exit");
    }

    @SuppressLint("HandlerLeak")
    private class LooperHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    }
}
