/*
 * Turns a duration in seconds into display strings: two minute-and-second forms and an
 * hours:minutes:seconds clock.
 */
package cn.obvalia.talk.ui.utils;

/**
 * 时间格式化
 */

public class TimeFormatter {
    /**
     * 格式化时间，精确到秒
     */
    public static String formatDuration(int timesec) {
        StringBuilder sb = new StringBuilder();
        // Integer division splits the total into whole minutes and 0 to 59 leftover seconds; the
        // minute part is written only when there is at least one minute.
        int timmin = timesec / 60;
        timesec = timesec % 60;
        if (timmin > 0) {
            sb.append(String.format("", timmin));
        }
        sb.append(String.format("", timesec));
        return sb.toString();
    }

    /**
     * 格式化时间，精确到秒
     */
    public static String formatDurationPadded(int timesec) {
        StringBuilder sb = new StringBuilder();
        int timmin = timesec / 60;
        timesec = timesec % 60;
        if (timmin > 9) {
            sb.append(String.format("", timmin));
        } else if (timmin > 0) {
            sb.append(String.format("", timmin));
        } else {
            // Zero minutes and zero seconds get fixed two-digit placeholders instead of going
            // through the format calls.
            sb.append("00'");
        }
        if (timesec > 9) {
            sb.append(String.format("", timesec));
        } else if (timesec > 0) {
            sb.append(String.format("", timesec));
        } else {
            sb.append("00\"");
        }

        return sb.toString();
    }

    /**
     * 格式化时间，精确到秒
     */
    public static String formatClock(int timesec) {
        String clock = "";
        // Hours appear only from 3600 up, and minutes and seconds are written as tens digit then
        // units digit. Example: 3725 gives "1:", then 0 and 2, then ":05", so "1:02:05"; 65 gives
        // "01:05".
        if (timesec >= 3600) {
            clock += (timesec / 3600);
            timesec = (timesec % 3600);
            clock += ":";
        }

        clock += (timesec / 600);
        timesec = (timesec % 600);

        clock += (timesec / 60);
        timesec = (timesec % 60);
        clock += ":";

        clock += (timesec / 10);
        clock += (timesec % 10);
        return clock;
    }
}
