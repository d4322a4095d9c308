/*
 * Holds a user's learning counts, read from one JSON object by parseJson. Several getters return
 * the same fields under a second name, such as getStudyDays for dayCount and hasCheckedIn for
 * todaySign.
 */
package com.alvevel.reading.achievement.data;

import org.json.JSONObject;

/**
 * 用户学习统计
 *
 */
public class LearnStatistics {
    private long uid;
    private long dayCount;
    private long readCount;
    private long learnCount;
	private long publishCount;
	private long playCount;
	private long totalSignCount;
	private long continuousSignCount;
	private boolean todaySign;

    public long getDayCount() {
        return dayCount;
    }

    public long getReadCount() {
        return readCount;
    }

    public long getPublishCount() {
        return publishCount;
    }

	public long getContinuousSignCount() {
		return continuousSignCount;
	}

	public long getTotalSignCount() {
		return totalSignCount;
	}

	public boolean isTodaySign() {
		return todaySign;
	}

	// The names the achievement header (CommodityHeadView) reads the counts by.
	public long getStudyDays() {
		return dayCount;
	}

	/** Books listened to: the count the end page shows in listening mode. */
	public long getListenCount() {
		return readCount;
	}

	public long getRecordCount() {
		return publishCount;
	}

	/**
	 * Total sign-ins, not the continuous count.
	 */
	public long getCheckInCount() {
		return totalSignCount;
	}

	/** Books learned in all. */
	public long getTotal() {
		return learnCount;
	}

	public boolean hasCheckedIn() {
		return todaySign;
	}

	/**
	 * jsonInfo must not be null, since it is read without a check; each absent key sets its field
	 * to 0 or false, so a reused object keeps nothing from an earlier parse.
	 */
	public void parseJson(JSONObject jsonInfo) {
        uid = jsonInfo.optLong("uid");
        dayCount = jsonInfo.optLong("daycount");
        readCount = jsonInfo.optLong("readcount");
        learnCount = jsonInfo.optLong("learncount");
        publishCount = jsonInfo.optLong("publishcount");
		playCount = jsonInfo.optLong("playcount");
		totalSignCount = jsonInfo.optLong("totalsigncount");
		continuousSignCount = jsonInfo.optLong("continuoussigncount");
		todaySign = jsonInfo.optBoolean("istodaysign");
    }
}
