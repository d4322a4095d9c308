/*
 * Writes push-service messages to the Android log under one tag, info at info level and everything
 * else, including formatted strings and stack traces, at debug level.
 */
package cn.weldalor.push.service;

import android.util.Log;

/**
 * 推送日志
 */
public class PushLog {
    private static final String TAG = "push";

    /**
     * 重要信息，总是输出
     */
    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * 调试信息
     */
    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * 调试信息，按 String.format 格式化
     */
    public static void log(String format, Object... args) {
        Log.d(TAG, String.format(format, args));
    }

    public static void log(Throwable throwable) {
        Log.d(TAG, Log.getStackTraceString(throwable));
    }
}
