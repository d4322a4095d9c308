package com.github.pridato.io;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FileIoExecutor {

    /**
     * A single worker thread, so submitted tasks run one at a time in submission order. It is
     * created once, when the class is first initialized.
     */
    private static final Executor executor = createExecutor("File-IO");

    public static void dispatch(final int fileDir) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                IoDispatcher.dispatch(fileDir);
            }
        });
    }
    /**
     * Creates a single-threaded Executor for IO work
     * @param threadName the name of the executor's worker thread, without the "BlockCanary-" prefix
     * @return a new Executor whose worker thread carries the specified name
     */
    private static Executor createExecutor(String threadName) {
        return Executors.newSingleThreadExecutor(new NamedThreadFactory(threadName));
    }
}
