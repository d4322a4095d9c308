/*
 * Supplies a title and a subtitle as text for display.
 */
package cn.obvalia.talk.notify;

/**
 * 文字来源
 */

public interface TextSource {

    String getTitle();

    String getSubtitle();

}
