/*
 * Runs the throughput scheduler over a task set that is chained through the watch wrapper and a
 * concurrency gate. One test checks that join waits for every task and for its stats. The other
 * checks that stop turns a task still held by the executor into a skip and releases the gate.
 */
package org.melleno.quickrun.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.melleno.quickrun.report.ExecSample;
import org.melleno.quickrun.report.SimpleTaskStats;

class ThroughputSchedulerTest {

    @Test
    void joinReturnsOnceEveryTaskHasRunAndBeenCounted() throws Exception {
        ExecutorService pool = Executors.newCachedThreadPool();
        try {
            // Twenty fresh runs, each with its own counter, stats and scheduler, give any race
            // between the last task ending and join returning more chances to show.
            for(int run = 0; run != 20; ++run) {
                AtomicInteger ran = new AtomicInteger();
                SimpleTaskStats stats = new SimpleTaskStats(new ExecSample(), null);
                ThroughputScheduler scheduler = new ThroughputScheduler(TaskSet.of(ran::incrementAndGet).limit(50)
                        .wrap(new TaskWatchWrapper(stats)).wrap(new ConcurrencyGate(4)));
                scheduler.start(pool);
                scheduler.join();
                assertTrue(scheduler.isCompleted());
                assertEquals(50, ran.get());
                // Checking the stats count as well as the counter right after join shows that join
                // also waited for the wrapper's bookkeeping, not only for the task bodies.
                assertEquals(50, stats.getDoneTasks());
            }
        }
        finally {
            pool.shutdownNow();
        }
    }

    @Test
    void handedTaskKeepsItIncompleteAndIsSkippedAfterStop() throws Exception {
        // A queue stands in as the executor, so submitted runnables wait there until the test runs
        // them and each step happens in a known order.
        BlockingQueue<Runnable> handed = new LinkedBlockingQueue<>();
        AtomicInteger ran = new AtomicInteger();
        SimpleTaskStats stats = new SimpleTaskStats(new ExecSample(), null);
        ConcurrencyGate gate = new ConcurrencyGate(1);
        ThroughputScheduler scheduler = new ThroughputScheduler(TaskSet.of(ran::incrementAndGet).limit(1)
                .wrap(new TaskWatchWrapper(stats)).wrap(gate));
        scheduler.start(handed::add);
        // The polling loop hands its one task on and ends.
        handed.take().run();
        // The task sits in the queue unrun, so the scheduler is not complete yet, and a second
        // start while it runs is rejected.
        assertFalse(scheduler.isCompleted());
        assertThrows(IllegalArgumentException.class, () -> scheduler.start(handed::add));

        scheduler.stop();
        // The queued task runs only after stop, so it is expected to be skipped: the counter stays
        // 0, the stats record a skip and the gate's active count returns to 0.
        handed.take().run();
        scheduler.join();
        assertTrue(scheduler.isCompleted());
        assertEquals(0, ran.get());
        assertEquals(1, stats.getSkipTasks());
        assertEquals(0, gate.getActiveTaskCount());
    }
}
