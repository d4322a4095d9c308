package cn.cydevex.util;

/**
 * The older name of the date helpers, calling through to TimeUtils.
 */
public class DateUtil {
    public static String format(long time, String pattern) {
        return TimeUtils.format(time, pattern);
    }

    public static String formatTime(long time, String pattern) {
        return TimeUtils.format(time, pattern);
    }

    public static boolean isSameDay(long time1, long time2) {
        return TimeUtils.isSameDay(time1, time2);
    }
}
