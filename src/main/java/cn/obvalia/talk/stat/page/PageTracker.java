/*
 * Keeps a bounded in-memory history of page lifecycle steps and derives page transitions and stay
 * times from it for StatReporter. Each lifecycle call appends a PageRecord with the matching step
 * code, except for names containing MainActivity. A resume looks back a few records for a paused,
 * different page to report as the source. A pause looks back for the same page's latest resume to
 * report how long the page stayed. Pages are named by the title captured at their latest start,
 * falling back to the class name.
 */
package cn.obvalia.talk.stat.page;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import cn.cydevex.route.Router;
import cn.obvalia.talk.common.track.StatReporter;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录页面生命周期，并上报页面间的跳转关系和停留时间
 */
public class PageTracker {

    private static volatile PageTracker instance;

    /**
     * Replaced by trimRecords, so no other code should keep a reference to this list.
     */
    private List<PageRecord> records = new ArrayList<>();

    private PageTracker() {

    }

    public static PageTracker getInstance() {
        if (instance == null) {
            synchronized (PageTracker.class) {
                if (instance == null) {
                    instance = new PageTracker();
                }
            }
        }
        return instance;
    }

    public void onPageCreated(String pageName) {
        PageRecord record = new PageRecord();
        record.setPageName(pageName);
        record.setType(0);
        record.setTime(System.currentTimeMillis());

        addRecord(record);
    }

    public void onPageStarted(String name) {
        // A found router title is removed from the router's history so the same entry is not
        // matched again.
        String title = Router.getInstance().findLastTarget(name);
        if (!TextUtils.isEmpty(title)) {
            Router.getInstance().removeHistory(new Pair<>(name, title));
        }
        PageRecord record = new PageRecord();
        record.setPageName(name);
        record.setTitle(title);
        record.setType(1);
        record.setTime(System.currentTimeMillis());
        addRecord(record);
    }

    public void onPageResumed(String pageName) {
        PageRecord record = new PageRecord();
        record.setPageName(pageName);
        record.setType(2);
        record.setTime(System.currentTimeMillis());

        // Two records means only the first page's create and start are stored, so its resume is
        // reported as coming from nowhere, with an empty source.
        if (records.size() == 2) {
            PageRecord first = records.get(0);
            if (first != null && first.getPageName().equals(pageName) && first.getType() == 0) {
                reportTransition(null, record);
            }
        } else if (records.size() >= 3) {
            // Checks the last three records newest first and reports at most one source; e.g. with
            // [B paused, A created, A started] as the last three, A resumed reports B to A via the
            // third check.
            if (!reportTransitionIfFrom(records.get(records.size() - 1), record, pageName)
                    && !reportTransitionIfFrom(records.get(records.size() - 2), record, pageName)) {
                reportTransitionIfFrom(records.get(records.size() - 3), record, pageName);
            }
        }
        addRecord(record);
    }

    private boolean reportTransitionIfFrom(PageRecord from, PageRecord record, String name) {
        // The source must be a pause of a different page, and a MainActivity destination is never
        // reported.
        if (from != null && !from.getPageName().equals(name) && from.getType() == 3 && !name.contains("MainActivity")) {
            reportTransition(from, record);
            return true;
        }

        return false;
    }

    public void onPagePaused(String pageName) {
        PageRecord record = new PageRecord();
        record.setPageName(pageName);
        record.setType(3);
        record.setTime(System.currentTimeMillis());
        addRecord(record);
        // The new pause is already in the list but can't match type 2; e.g. resumed at 10000 and
        // paused at 25500 reports 15500 ms. With no stored resume, no stay is reported.
        for (int i = records.size() - 1; i >= 0; i--) {
            PageRecord previous = records.get(i);
            if (previous.getPageName().equals(pageName) && previous.getType() == 2) {
                reportStay(record, record.getTime() - previous.getTime());
                break;
            }
        }
    }

    public void onPageStopped(String pageName) {
        PageRecord record = new PageRecord();
        record.setPageName(pageName);
        record.setType(4);
        record.setTime(System.currentTimeMillis());
        addRecord(record);
    }

    private void reportTransition(PageRecord from, PageRecord to) {
        if (to == null) {
            return;
        }
        // A null source resolves to "".
        String fromTitle = resolvePageName(from);
        String toTitle = resolvePageName(to);

        Log.e("statistics", "  from = " + fromTitle + " to = " + toTitle);
        StatReporter.reportReference(fromTitle, toTitle);
    }

    /**
     * Uses the latest started record for the page: its title if non-empty, else the class name;
     * with no such record, e.g. after trimming, the record's own class name.
     */
    private String resolvePageName(PageRecord record) {
        String ret = "";
        if (record == null) {
            return ret;
        }

        for (int i = records.size() - 1; i >= 0; i--) {
            PageRecord previous = records.get(i);
            if (previous != null && previous.getPageName().equals(record.getPageName()) && previous.getType() == 1) {
                ret = TextUtils.isEmpty(previous.getTitle()) ? previous.getPageName() : previous.getTitle();

                break;
            }
        }

        if (TextUtils.isEmpty(ret)) {
            ret = record.getPageName();
        }

        return ret;
    }

    /**
     * Same lookup as resolvePageName, but gives null when no started record or no title exists.
     */
    public String findTitle(String activity) {
        if (TextUtils.isEmpty(activity)) {
            return null;
        }

        String ret = null;

        for (int i = records.size() - 1; i >= 0; i--) {
            PageRecord previous = records.get(i);
            if (previous != null && previous.getPageName().equals(activity) && previous.getType() == 1) {
                ret = TextUtils.isEmpty(previous.getTitle()) ? null : previous.getTitle();

                break;
            }
        }

        return ret;
    }

    private void reportStay(PageRecord record, long time) {
        // Negative durations are dropped, as are MainActivity pages.
        if (time < 0 || record == null || record.getPageName().contains("MainActivity")) {
            return;
        }
        String title = resolvePageName(record);

        // Whole seconds, truncated: 15500 ms becomes 15.
        int stay = (int) time / 1000;

        Log.e("statistics", "  activity = " + title + " stay = " + stay);
        StatReporter.reportStayTime(title, stay);
    }

    private void addRecord(PageRecord record) {
        // Null records and MainActivity pages never enter the history.
        if (record != null && !record.getPageName().contains("MainActivity")) {
            records.add(record);

            trimRecords();
        }
    }

    /**
     * 删除部分page record信息，防止cache过大
     */
    private void trimRecords() {
        // Reaching 100 records keeps the newest 60 (indices 40 to 99) in a fresh list, so older
        // pauses and starts drop out of lookups.
        if (records.size() >= 100) {
            records = new ArrayList<>(records.subList(40, records.size()));
        }
    }
}
