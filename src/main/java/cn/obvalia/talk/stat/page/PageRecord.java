/*
 * Mutable holder for one page lifecycle step, created and read by PageTracker.
 */
package cn.obvalia.talk.stat.page;

public class PageRecord {

    /**
     * Activity class name from the lifecycle callback.
     */
    private String pageName;

    // 0: created, 1: started, 2: resumed, 3: paused, 4: stopped
    private int type;

    /**
     * System.currentTimeMillis value taken when the step was recorded.
     */
    private long time;

    /**
     * Router target name, set by PageTracker only on started steps; may be null or empty.
     */
    private String title;

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
