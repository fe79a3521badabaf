package org.melleno.quickrun.exec;

import java.util.concurrent.Executor;

/**
 *  Jobs thread don't start until scheduled on to executor.
 *
 */
public interface Job extends WorkUnit {

    /**
     * Starts the job on the executor; ThroughputScheduler permits one start.
     */
    public void start(Executor executor);
}
