package com.github.pridato.io;

import java.util.concurrent.ThreadFactory;

/**
 * Produces new threads that have a useful name.
 */
final class NamedThreadFactory implements ThreadFactory {

    private final String threadName;

    /**
     * Creates a new NamedThreadFactory that produces threads with the indicated name, prefixed by "BlockCanary-".
     */
    NamedThreadFactory(String threadName) {
        // The prefix is added here, so callers pass only the bare name.
        this.threadName = "BlockCanary-" + threadName;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // Every thread from one factory gets the same name, and nothing numbers them.
        return new Thread(runnable, threadName);
    }
}
