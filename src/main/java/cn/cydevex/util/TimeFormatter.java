/*
 * Formats timestamps as localized day labels or dates, and birthdays as ages through string
 * resources.
 */
package cn.cydevex.util;

import android.content.Context;

import cn.cydevex.resource.R2;

public class TimeFormatter {
	/**
	 * Returns a pattern with one %s for the caller to fill: "%s Today" becomes "14:05 Today" in
	 * formatTime, while formatDate fills in "" and keeps the surrounding space. Other days show
	 * "MM-dd" within the current year and "yyyy-MM-dd" otherwise.
	 */
	private static String formatRelativeDate(long time) {
		String formatter = "";
        long now = System.currentTimeMillis();
        if (TimeUtils.isSameDay(time, now)) {
            formatter += DisplayUtil.isChineseLanguage() ? "今天 %s" : "%s Today";
        } else if (TimeUtils.isSameDay(now + 86400000L, time)) {
            formatter += DisplayUtil.isChineseLanguage() ? "明天 %s" : "%s Tomorrow";
        } else if (TimeUtils.isSameYear(now, time)) {
            formatter = TimeUtils.format(time, "MM-dd") + " %s";
        } else {
            formatter = TimeUtils.format(time, "yyyy-MM-dd") + " %s";
        }
		
		return formatter;
	}
	
	public static String formatTime(long time) {
		return String.format(formatRelativeDate(time), TimeUtils.format(time, "HH:mm"));
	}
	
	public static String formatDate(long time) {
		return String.format(formatRelativeDate(time), "");
	}
	
	/**
	 * Ages of one year or more use years. Below a year, more than one month uses age_mons, while 0
	 * or 1 month both show age_mon with the value 1.
	 */
	public static String formatAge(Context context, long birthdayTime) {
		TimeUtils.DateDiff age = TimeUtils.getDateDiff(System.currentTimeMillis(), birthdayTime);
	        if (age.years > 0) {
	            return context.getString(R2.String.age_year, TimeUtils.getDateDiff(System.currentTimeMillis(), birthdayTime).years);
	        } else {
	            if (age.months > 1) {
	                return context.getString(R2.String.age_mons, TimeUtils.getDateDiff(System.currentTimeMillis(), birthdayTime).months);
	            } else {
	                return context.getString(R2.String.age_mon, 1);
	            }
	        }
	}
	
	public static int getAgeYears(long birthdayTime) {
	    return TimeUtils.getDateDiff(System.currentTimeMillis(), birthdayTime).years;
	}
}
