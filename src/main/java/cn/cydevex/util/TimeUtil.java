package cn.cydevex.util;

/**
 * The older name of the time helpers: relative times come from TimeFormatter, the rest from
 * TimeUtils.
 */
public class TimeUtil {
    public static String formatTime(long time) {
        return TimeFormatter.formatTime(time);
    }

    public static String formatTime(long time, String pattern) {
        return TimeUtils.format(time, pattern);
    }

    public static String formatDate(long time, String separator) {
        return TimeUtils.format(time, separator);
    }

    public static boolean isSameDay(long time1, long time2) {
        return TimeUtils.isSameDay(time1, time2);
    }
}
