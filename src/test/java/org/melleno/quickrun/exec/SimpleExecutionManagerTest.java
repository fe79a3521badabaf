/*
 * Exercises SimpleExecutionManager end to end on real pools. It covers thread caps shared across
 * sets, shaper order and one pace shared by all sets, rate against interval, and waiting against
 * skipping at the in-flight limit. It also covers the in-flight place given back on a throwing
 * start, execution units, and stop. One reporter over one SimpleTaskStats counts a test's tasks,
 * and the manager is stopped after every test.
 */
package org.melleno.quickrun.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.melleno.quickrun.report.ExecSample;
import org.melleno.quickrun.report.SimpleTaskStats;

class SimpleExecutionManagerTest {

    private final ExecutionManager manager = new SimpleExecutionManager();
    /**
     * JUnit builds a new instance for each test method, so these counts never carry over between
     * tests.
     */
    private final SimpleTaskStats stats = new SimpleTaskStats(new ExecSample(), null);
    private final TaskWatchWrapper reporter = new TaskWatchWrapper(stats);

    /**
     * Task body that sleeps and records its start times and the most tasks seen running at once.
     */
    private static class Probe implements Runnable {

        final long sleepMS;
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger maxRunning = new AtomicInteger();
        final List<Long> starts = Collections.synchronizedList(new ArrayList<>());

        Probe(long sleepMS) {
            this.sleepMS = sleepMS;
        }

        @Override
        public void run() {
            starts.add(System.nanoTime());
            // Raised before the sleep, so maxRunning records the most probes running at once.
            maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
            try {
                Thread.sleep(sleepMS);
            }
            catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            finally {
                // In finally so the count drops even when the sleep is interrupted.
                running.decrementAndGet();
            }
        }
    }

    @AfterEach
    void stop() {
        manager.stop();
    }

    @Test
    void throughputExecutorHoldsItsThreadCountAcrossSetsAndReportsEveryTask() throws Exception {
        Probe probe = new Probe(20);
        // The gate is built once in build, so both sets share these three slots.
        TaskExecutor executor = manager.buildThroughputExecetor().setThreadCount(3).setReporter(reporter).build();
        WorkUnit first = executor.schedule(TaskSet.of(probe).limit(20));
        WorkUnit second = executor.schedule(TaskSet.of(probe).limit(20));
        first.join();
        second.join();
        assertEquals(40, stats.getDoneTasks());
        // 40 tasks of 20 ms on three slots reach exactly three, never four.
        assertEquals(3, probe.maxRunning.get(), "three threads, no more");
    }

    @Test
    void eachTaskPassesTheShaperBeforeItStarts() throws Exception {
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // With the default single thread, each pass and run pair completes before the next begins.
        manager.buildThroughputExecetor().setShaper(() -> events.add("pass")).build()
                .schedule(TaskSet.of(() -> events.add("run")).limit(3)).join();
        assertEquals(List.of("pass", "run", "pass", "run", "pass", "run"), events);
    }

    @Test
    void scheduledExecutorKeepsOnePaceForAllItsSets() throws Exception {
        Probe probe = new Probe(0);
        long begin = System.nanoTime();
        // A rate of 50 gives a 20 ms interval, paced by one Pace shared by both sets.
        TaskExecutor executor = manager.buildScheduledExecutor().setRate(50).setReporter(reporter).build();
        WorkUnit first = executor.schedule(TaskSet.of(probe).limit(5));
        WorkUnit second = executor.schedule(TaskSet.of(probe).limit(5));
        first.join();
        second.join();
        assertEquals(10, stats.getDoneTasks());
        // The first start is immediate and the tenth is 9 × 20 = 180 ms later. Separate paces per
        // set would finish near 80 ms.
        assertTrue(Collections.max(probe.starts) - begin >= TimeUnit.MILLISECONDS.toNanos(180));
    }

    @Test
    void theLastOfRateAndIntervalSetsThePace() throws Exception {
        Probe probe = new Probe(0);
        long begin = System.nanoTime();
        // setInterval overwrites the 1 ms interval from the rate with 20 ms.
        manager.buildScheduledExecutor().setRate(1000).setInterval(20).build()
                .schedule(TaskSet.of(probe).limit(10)).join();
        assertTrue(Collections.max(probe.starts) - begin >= TimeUnit.MILLISECONDS.toNanos(180));
    }

    @Test
    void dueTasksWaitForTheInFlightLimitByDefault() throws Exception {
        Probe probe = new Probe(10);
        // Without skipping, the gate takes min(thread limit, 2) = 2, so due tasks wait for a slot.
        manager.buildScheduledExecutor().setRate(1000).setInFlightTaskLimit(2).setReporter(reporter).build()
                .schedule(TaskSet.of(probe).limit(20)).join();
        assertEquals(20, stats.getDoneTasks());
        assertEquals(2, probe.maxRunning.get());
    }

    @Test
    void dueTasksPastTheInFlightLimitAreSkippedWhenAsked() throws Exception {
        Probe probe = new Probe(20);
        // A 5 ms interval against 20 ms tasks with one in-flight place makes tasks come due while
        // another still runs, so they are skipped.
        manager.buildScheduledExecutor().setRate(200).setThreadLimit(4).setInFlightTaskLimit(1)
                .setSkipOnInFlightLimitBreached().setReporter(reporter).build()
                .schedule(TaskSet.of(probe).limit(20)).join();
        assertEquals(20, stats.getTotalTasks());
        assertTrue(stats.getSkipTasks() > 0);
        // Skipped tasks never reach the probe, so probe starts equal completed tasks.
        assertEquals(stats.getDoneTasks(), probe.starts.size());
        assertEquals(1, probe.maxRunning.get());
    }

    @Test
    void aTaskWhoseStartThrowsGivesBackItsInFlightPlace() throws Exception {
        Task refused = executor -> {
            throw new IOException("refused");
        };
        // The same throwing task comes back on every poll; limit(3) ends the set after three.
        TaskSet refusals = () -> refused;
        // One thread runs the tasks one after another, so none is skipped for another in flight.
        manager.buildScheduledExecutor().setRate(1000).setThreadLimit(1).setInFlightTaskLimit(1)
                .setSkipOnInFlightLimitBreached().setReporter(reporter).build()
                .schedule(refusals.limit(3)).join();
        // If a throw left the in-flight count raised, the second and third tasks would be skipped
        // instead of reported as errors.
        assertEquals(3, stats.getErrorTasks());
    }

    @Test
    void executionUnitsAnswerForAllScheduledThroughThem() throws Exception {
        Probe probe = new Probe(1);
        TaskExecutor executor = manager.buildThroughputExecetor().setThreadCount(2).build();
        // The unit shares the executor's pool and wrappers.
        ExecutionUnit unit = executor.newExecutionUnit();
        unit.schedule(TaskSet.of(probe).limit(10));
        // Scheduled as a job, so the executor's wrappers are not applied to it.
        unit.schedule(new ThroughputScheduler(TaskSet.of(probe).limit(10)));
        unit.newExecutionUnit().schedule(TaskSet.of(probe).limit(10));
        ExecutionUnit endless = executor.newExecutionUnit();
        // An unlimited set that ends only through stop.
        endless.newExecutionUnit().schedule(TaskSet.of(new Probe(1)));

        // Waits for all three parts, including the nested unit, but not the separate endless unit.
        unit.join();
        assertTrue(unit.isCompleted());
        assertEquals(30, probe.starts.size());
        endless.stop();
        endless.join();
        assertTrue(endless.isCompleted());
    }

    @Test
    void managerStopInterruptsRunningTasksAndEndsTheThreads() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch interrupted = new CountDownLatch(1);
        List<Thread> threads = Collections.synchronizedList(new ArrayList<>());
        manager.buildScheduledExecutor().build().schedule(TaskSet.of(() -> {
            threads.add(Thread.currentThread());
            started.countDown();
            try {
                Thread.sleep(TimeUnit.HOURS.toMillis(1));
            }
            catch(InterruptedException e) {
                interrupted.countDown();
            }
        }).limit(1));
        started.await();
        // stop uses shutdownNow, whose interrupt ends the hour-long sleep.
        manager.stop();
        interrupted.await();
        // Joining every task thread shows the pool threads end after stop.
        for(Thread thread: threads) {
            thread.join();
        }
    }
}
