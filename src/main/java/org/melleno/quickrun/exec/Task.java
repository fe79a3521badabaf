package org.melleno.quickrun.exec;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Unit of work that a scheduler starts once its condition is open, or skips.
 */
public interface Task {

    /**
     * Task that runs the runnable in the starting thread; the returned future completes once it
     * has run, exceptionally with what it threw.
     */
    public static Task of(Runnable runnable) {
        return new Task() {
            @Override
            public CompletableFuture<Void> start(Executor executor) {
                try {
                    runnable.run();
                    return CompletableFuture.completedFuture(null);
                } catch(Throwable e) {
                    return CompletableFuture.failedFuture(e);
                }
            }
        };
    }

    /**
     * @return latch that must be open before the task is started, or null for no condition.
     */
    public default SelectableLatch condition() {
        return null;
    }

    public CompletableFuture<Void> start(Executor executor) throws Exception;

    /**
     * Called instead of start for a task that will not run.
     */
    public default void skip() {
        // nothing to release by default
    }
}
