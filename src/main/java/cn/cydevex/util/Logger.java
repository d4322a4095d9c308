/*
 * Logs through android.util.Log, using a tag built from the calling class and method. info, warn
 * and error always log; verbose and debug log only after setEnabled(true), since enabled starts as
 * false.
 */
package cn.cydevex.util;

import android.util.Log;

public class Logger {
	private static boolean enabled = false;

	public static void setEnabled(boolean value) {
		Logger.enabled = value;
	}

	public static boolean isEnabled() {
		return Logger.enabled;
	}

	public static void info(String msg) {
		Log.i(getCallerTag(), msg);
	}

	public static void warn(String msg) {
		Log.w(getCallerTag(), msg);
	}

	public static void error(String msg) {
		Log.e(getCallerTag(), msg);
	}

	public static void verbose(String msg) {
		if (!enabled) {
			return;
		}
		Log.v(getCallerTag(), msg);
	}

	public static void debug(String msg) {
		if (!enabled) {
			return;
		}
		Log.d(getCallerTag(), msg);
	}

	/**
	 * In a fresh stack trace, frame 0 is this method, 1 is the Logger method, and 2 is its caller.
	 * DiskCache calling init gives "demoapp.DiskCache.init"; with too few frames, only the prefix
	 * is used.
	 */
	private static String getCallerTag() {
		String result = TAG_PREFIX;

		StackTraceElement[] stackTraceElements = (new Exception())
				.getStackTrace();
		if (stackTraceElements != null && stackTraceElements.length > 2) {
			StackTraceElement caller = stackTraceElements[2];

			String clsName = caller.getClassName();
			int loc = clsName.lastIndexOf('.');
			if (loc > 0) {
				clsName = clsName.substring(loc + 1);
			}
			result = TAG_PREFIX + clsName + "." + caller.getMethodName();
		}

		return result;
	}

	private final static String TAG_PREFIX = "demoapp.";
}
