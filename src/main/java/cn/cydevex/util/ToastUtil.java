/*
 * Every public overload ends in the private show(text, duration), with resource ids turned into
 * strings through the application context first. show moves the call to the main thread when
 * needed and keeps the one live toast in a static field, so calls from any thread share it.
 */
package cn.cydevex.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toasts from any thread, through the application context. A new toast replaces the one still
 * showing, so quick repeats do not queue up. Empty texts show nothing.
 */
public class ToastUtil {
    /**
     * Bound to the main looper, so Runnables posted from background threads run on the thread that
     * may create and show toasts.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the main thread, because show reposts any other caller before
     * touching it.
     */
    private static Toast current;

    private static void show(final CharSequence text, final int duration) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        // The posted Runnable calls this same method again on the main thread, where this check
        // passes and the toast is made.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    show(text, duration);
                }
            });
            return;
        }
        // Cancelling the old toast first is what makes quick repeats replace each other instead of
        // queueing.
        if (current != null) {
            current.cancel();
        }
        current = Toast.makeText(AppInfo.getApplicationContext(), text, duration);
        current.show();
    }

    private static String text(int resId) {
        Context context = AppInfo.getApplicationContext();
        return context.getString(resId);
    }

    public static void show(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void show(int resId) {
        show(text(resId));
    }

    public static void showShort(String text) {
        show(text, Toast.LENGTH_SHORT);
    }

    public static void showShort(int resId) {
        showShort(text(resId));
    }

    public static void showLong(String text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void showLong(int resId) {
        showLong(text(resId));
    }

    public static void showToast(String text) {
        show(text);
    }

    public static void showToast(int resId) {
        show(resId);
    }

    public static void showToastRes(int resId) {
        show(resId);
    }

    public static void showMessage(String text) {
        show(text);
    }

    public static void showMessage(int resId) {
        show(resId);
    }

    public static void showText(String text) {
        show(text);
    }

    public static void showTip(String text) {
        show(text);
    }

    /**
     * Success and error texts look like any other toast: short duration and no styling of their
     * own.
     */
    public static void showSuccess(String text) {
        show(text);
    }

    public static void showSuccess(int resId) {
        show(resId);
    }

    public static void showError(String text) {
        show(text);
    }

    public static void showError(int resId) {
        show(resId);
    }

    /** Shows the install channel name (a hidden diagnostic in the settings page). */
    public static void showChannel(String channel) {
        // Long duration, so the diagnostic stays readable.
        showLong(channel);
    }
}
