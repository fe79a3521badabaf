/*
 * Declares how task executors are built. There is one builder for throughput runs, set by thread
 * count and an optional BlockingBarrier shaper, and one for scheduled runs, set by rate, interval,
 * thread limit and in-flight limit, with a switch to skip when that limit is breached. Setters
 * return the builder for chaining, and build yields a TaskExecutor.
 */
package org.melleno.quickrun.exec;

import org.melleno.util.concurrent.BlockingBarrier;

public interface ExecutionManager {

    public ThroughputExecutorBuilder buildThroughputExecetor();
    public ScheduledExecutorBuilder buildScheduledExecutor();

    public void stop();

    public interface ScheduledExecutorBuilder {

        public ScheduledExecutorBuilder setReporter(TaskWatchWrapper reporter);

        public ScheduledExecutorBuilder setRate(double rate);

        public ScheduledExecutorBuilder setInterval(long interval);

        public ScheduledExecutorBuilder setThreadLimit(int threadLimit);

        public ScheduledExecutorBuilder setInFlightTaskLimit(int inFlightTaskLimit);

        public ScheduledExecutorBuilder setSkipOnInFlightLimitBreached();

        public TaskExecutor build();
    }

    public interface ThroughputExecutorBuilder {

        public ThroughputExecutorBuilder setReporter(TaskWatchWrapper reporter);

        public ThroughputExecutorBuilder setThreadCount(int nThreads);

        public ThroughputExecutorBuilder setShaper(BlockingBarrier shaper);

        public TaskExecutor build();
    }
}
