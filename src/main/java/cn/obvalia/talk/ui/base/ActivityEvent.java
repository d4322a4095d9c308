/*
 * Event types that activities receive over the event bus; BaseActivity finishes itself on
 * kDestroyAllActivities.
 */
package cn.obvalia.talk.ui.base;

public enum ActivityEvent {
  /**
   * 销毁所有页面
   * */
  kDestroyAllActivities,
}
