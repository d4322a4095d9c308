/*
 * Passes an event and tag straight to StatReporter.reportEvent without change.
 */
package cn.obvalia.talk.stat.page;

import cn.obvalia.talk.common.track.StatReporter;

public class EventForwarder {

    public static void reportEvent(String event, String tag) {
        StatReporter.reportEvent(event, tag);
    }

}
