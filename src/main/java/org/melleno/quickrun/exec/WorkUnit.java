package org.melleno.quickrun.exec;

/**
 * Handle to running work: check completion, request stop, or block until done.
 */
public interface WorkUnit {

    /**
     * active until all tasks are completed asynchronously.
     */
    boolean isCompleted();

    void stop();

    void join() throws InterruptedException;
}
