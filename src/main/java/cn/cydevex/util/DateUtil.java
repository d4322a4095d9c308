package cn.cydevex.util;

/**
 * The older name of the date helpers in TimeUtils.
 */
public class DateUtil extends TimeUtils {
}
