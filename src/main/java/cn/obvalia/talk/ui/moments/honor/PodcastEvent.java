/*
 * Event kinds posted through EnumValue on the EventBus to sync podcast lists.
 */
package cn.obvalia.talk.ui.moments.honor;

public enum PodcastEvent {
    kUpdatePodcastList,
    kDeletePodcast,
    kCreatePodcast,
}
