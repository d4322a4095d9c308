package cn.cydevex.util;

/**
 * The older name of the time helpers in TimeUtils.
 */
public class TimeUtil extends TimeUtils {
}
