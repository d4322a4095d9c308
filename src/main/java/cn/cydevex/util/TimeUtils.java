package cn.cydevex.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendar arithmetic and date formatting in the device's time zone. TimeUtil and DateUtil are
 * older names of this class.
 */
public class TimeUtils {
    /** Whole calendar years, and the whole months left over, between two instants. */
    public static class DateDiff {
        public int years;
        public int months;
    }

    /**
     * The difference between two instants in whole years and months, in either order. A month
     * counts once its day of month is reached: from 2020-03-15 to 2021-03-14 is 0 years 11 months,
     * to 2021-03-15 it is 1 year 0 months.
     */
    public static DateDiff getDateDiff(long time1, long time2) {
        Calendar from = Calendar.getInstance();
        Calendar to = Calendar.getInstance();
        from.setTimeInMillis(Math.min(time1, time2));
        to.setTimeInMillis(Math.max(time1, time2));

        int months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12
                + (to.get(Calendar.MONTH) - from.get(Calendar.MONTH));
        if (to.get(Calendar.DAY_OF_MONTH) < from.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        DateDiff diff = new DateDiff();
        diff.years = months / 12;
        diff.months = months % 12;
        return diff;
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isSameYear(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        Calendar c2 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
    }

    /**
     * Formats with a SimpleDateFormat pattern such as "yyyy-MM-dd HH:mm". A pattern without
     * letters is taken as the separator of a plain date: "-" gives "2020-03-15", "." gives
     * "2020.03.15".
     */
    public static String format(long time, String pattern) {
        if (!hasLetter(pattern)) {
            pattern = pattern.isEmpty() ? "yyyyMMdd" : "yyyy'" + pattern + "'MM'" + pattern + "'dd";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    private static boolean hasLetter(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (Character.isLetter(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /** Relative day and time, as TimeFormatter.formatTime. */
    public static String formatTime(long time) {
        return TimeFormatter.formatTime(time);
    }

    public static String formatTime(long time, String pattern) {
        return format(time, pattern);
    }

    public static String formatDate(long time, String separator) {
        return format(time, separator);
    }

    /** The device's time zone id, e.g. "Asia/Shanghai". */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }
}
