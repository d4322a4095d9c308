/*
 * Declares a no-argument, no-result callback that EventBus stores and runs.
 */
package cn.cydevex.event;

public interface Callback2 {
    void run();
}
