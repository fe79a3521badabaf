package org.melleno.quickrun.exec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.melleno.util.concurrent.BlockingBarrier;

/**
 * Execution manager whose executors each run on a thread pool of their own. An executor's pace and
 * limits are wrappers shared by every task set scheduled on it, and each set runs through a
 * ThroughputScheduler.
 */
public class SimpleExecutionManager implements ExecutionManager {

    private final List<ExecutorUnit> executors = new ArrayList<>();

    @Override
    public ThroughputExecutorBuilder buildThroughputExecetor() {
        return new ThroughputBuilder();
    }

    @Override
    public ScheduledExecutorBuilder buildScheduledExecutor() {
        return new ScheduledBuilder();
    }

    /**
     * Stops the work on every executor built here, then interrupts and ends their threads.
     */
    @Override
    public synchronized void stop() {
        for(ExecutorUnit executor: executors) {
            executor.stop();
            executor.pool.shutdownNow();
        }
    }

    /**
     * @param wrappers applied to each scheduled set in order, so the first wraps the task itself.
     */
    private synchronized TaskExecutor newExecutor(List<TaskSet.TaskWrapper> wrappers) {
        ExecutorUnit executor = new ExecutorUnit(Executors.newCachedThreadPool(), wrappers);
        executors.add(executor);
        return executor;
    }

    /**
     * Runs one task at a time unless a thread count is set.
     */
    private class ThroughputBuilder implements ThroughputExecutorBuilder {

        private TaskWatchWrapper reporter;
        private int threadCount = 1;
        private BlockingBarrier shaper;

        @Override
        public ThroughputExecutorBuilder setReporter(TaskWatchWrapper reporter) {
            this.reporter = reporter;
            return this;
        }

        @Override
        public ThroughputExecutorBuilder setThreadCount(int nThreads) {
            this.threadCount = nThreads;
            return this;
        }

        @Override
        public ThroughputExecutorBuilder setShaper(BlockingBarrier shaper) {
            this.shaper = shaper;
            return this;
        }

        @Override
        public TaskExecutor build() {
            List<TaskSet.TaskWrapper> wrappers = new ArrayList<>();
            if (reporter != null) {
                wrappers.add(reporter);
            }
            BlockingBarrier barrier = shaper;
            if (barrier != null) {
                wrappers.add(task -> new ProxyTask(task) {
                    @Override
                    public CompletableFuture<Void> start(Executor executor) throws Exception {
                        barrier.await();
                        return delegate.start(executor);
                    }
                });
            }
            wrappers.add(new ConcurrencyGate(threadCount));
            return newExecutor(wrappers);
        }
    }

    /**
     * Unset limits are no limits, and with no rate or interval tasks start as soon as polled.
     */
    private class ScheduledBuilder implements ScheduledExecutorBuilder {

        private TaskWatchWrapper reporter;
        private long intervalNS = 0;
        private int threadLimit = Integer.MAX_VALUE;
        private int inFlightTaskLimit = Integer.MAX_VALUE;
        private boolean skipOnLimit = false;

        @Override
        public ScheduledExecutorBuilder setReporter(TaskWatchWrapper reporter) {
            this.reporter = reporter;
            return this;
        }

        @Override
        public ScheduledExecutorBuilder setRate(double rate) {
            this.intervalNS = Math.round(TimeUnit.SECONDS.toNanos(1) / rate);
            return this;
        }

        @Override
        public ScheduledExecutorBuilder setInterval(long interval) {
            this.intervalNS = TimeUnit.MILLISECONDS.toNanos(interval);
            return this;
        }

        @Override
        public ScheduledExecutorBuilder setThreadLimit(int threadLimit) {
            this.threadLimit = threadLimit;
            return this;
        }

        @Override
        public ScheduledExecutorBuilder setInFlightTaskLimit(int inFlightTaskLimit) {
            this.inFlightTaskLimit = inFlightTaskLimit;
            return this;
        }

        @Override
        public ScheduledExecutorBuilder setSkipOnInFlightLimitBreached() {
            this.skipOnLimit = true;
            return this;
        }

        @Override
        public TaskExecutor build() {
            List<TaskSet.TaskWrapper> wrappers = new ArrayList<>();
            if (reporter != null) {
                wrappers.add(reporter);
            }
            if (skipOnLimit) {
                wrappers.add(new InFlightSkip(inFlightTaskLimit));
            }
            wrappers.add(new Pace(intervalNS));
            // A task runs on its own thread from start to finish, so waiting for a thread and
            // waiting for an in-flight slot are one gate.
            wrappers.add(new ConcurrencyGate(skipOnLimit ? threadLimit : Math.min(threadLimit, inFlightTaskLimit)));
            return newExecutor(wrappers);
        }
    }

    /**
     * Gives each polled task the next start time, one interval after the last one and never in the
     * past, as a condition whose wait hint is the time left.
     */
    private static class Pace implements TaskSet.TaskWrapper {

        private final long intervalNS;
        private long lastStart;

        Pace(long intervalNS) {
            this.intervalNS = intervalNS;
            this.lastStart = System.nanoTime() - intervalNS;
        }

        @Override
        public Task wrap(Task task) {
            long start = nextStart();
            SelectableLatch due = new SelectableLatch() {
                @Override
                public boolean isOpen() {
                    return System.nanoTime() - start >= 0;
                }

                @Override
                public long proposeWaitTimeNS() {
                    return Math.max(0, start - System.nanoTime());
                }
            };
            // Combined once, so every reader of the condition shares one latch.
            SelectableLatch condition = due.combine(task.condition());
            return new ProxyTask(task) {
                @Override
                public SelectableLatch condition() {
                    return condition;
                }
            };
        }

        private synchronized long nextStart() {
            lastStart = Math.max(lastStart + intervalNS, System.nanoTime());
            return lastStart;
        }
    }

    /**
     * Skips a task that comes to start while the in-flight limit is reached, instead of waiting.
     */
    private static class InFlightSkip implements TaskSet.TaskWrapper {

        private final int limit;
        private final AtomicInteger inFlight = new AtomicInteger();

        InFlightSkip(int limit) {
            this.limit = limit;
        }

        @Override
        public Task wrap(Task task) {
            return new ProxyTask(task) {
                @Override
                public CompletableFuture<Void> start(Executor executor) throws Exception {
                    if (inFlight.incrementAndGet() > limit) {
                        inFlight.decrementAndGet();
                        skip();
                        return CompletableFuture.completedFuture(null);
                    }
                    try {
                        return delegate.start(executor).whenComplete((v, e) -> inFlight.decrementAndGet());
                    }
                    catch(Exception e) {
                        inFlight.decrementAndGet();
                        throw e;
                    }
                }
            };
        }
    }

    /**
     * An executor, or a unit made from it: runs what is scheduled through it on the executor's
     * pool, its sets under the executor's wrappers, and answers for all of it as one work unit.
     */
    private static class ExecutorUnit implements ExecutionUnit {

        private final ExecutorService pool;
        private final List<TaskSet.TaskWrapper> wrappers;
        private final List<WorkUnit> parts = new ArrayList<>();

        ExecutorUnit(ExecutorService pool, List<TaskSet.TaskWrapper> wrappers) {
            this.pool = pool;
            this.wrappers = wrappers;
        }

        @Override
        public void schedule(Job job) {
            add(job);
            job.start(pool);
        }

        @Override
        public WorkUnit schedule(TaskSet taskSet) {
            for(TaskSet.TaskWrapper wrapper: wrappers) {
                taskSet = taskSet.wrap(wrapper);
            }
            ThroughputScheduler scheduler = new ThroughputScheduler(taskSet);
            schedule(scheduler);
            return scheduler;
        }

        @Override
        public ExecutionUnit newExecutionUnit() {
            return add(new ExecutorUnit(pool, wrappers));
        }

        private synchronized <T extends WorkUnit> T add(T part) {
            parts.add(part);
            return part;
        }

        private synchronized List<WorkUnit> parts() {
            return new ArrayList<>(parts);
        }

        @Override
        public boolean isCompleted() {
            for(WorkUnit part: parts()) {
                if (!part.isCompleted()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public void stop() {
            for(WorkUnit part: parts()) {
                part.stop();
            }
        }

        @Override
        public void join() throws InterruptedException {
            for(WorkUnit part: parts()) {
                part.join();
            }
        }
    }
}
