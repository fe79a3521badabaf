/*
 * Checks that the watch wrapper feeds one success, one failure and one skip into the shared task
 * stats, and that each outcome also sends one row to the sample sink given to those stats.
 */
package org.melleno.quickrun.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.melleno.quickrun.report.ExecSample;
import org.melleno.quickrun.report.SampleRow;
import org.melleno.quickrun.report.SimpleTaskStats;

class TaskWatchWrapperTest {

    /**
     * Builds a task that sleeps about 20 ms, so its recorded time clears the 0.015 s floor
     * asserted below; an interrupt only restores the flag, and fail makes it throw after the
     * sleep.
     */
    private static Runnable sleeping(boolean fail) {
        return () -> {
            try {
                Thread.sleep(20);
            }
            catch(InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (fail) {
                throw new IllegalStateException("task failed");
            }
        };
    }

    @Test
    void reportsEachOutcomeToTheStatsAndItsSampleSink() throws Exception {
        List<SampleRow> rows = new ArrayList<>();
        SimpleTaskStats stats = new SimpleTaskStats(new ExecSample(), rows::add);
        TaskWatchWrapper wrapper = new TaskWatchWrapper(stats);

        // Runnable::run runs the wrapped task on the calling thread, so join returns after it has
        // finished.
        wrapper.wrap(Task.of(sleeping(false))).start(Runnable::run).join();
        // The task's exception is expected to end up in the returned future instead of being
        // thrown here.
        assertTrue(wrapper.wrap(Task.of(sleeping(true))).start(Runnable::run).isCompletedExceptionally());
        // The task is skipped without running, so it counts only as a skip.
        wrapper.wrap(Task.of(sleeping(false))).skip();

        assertEquals(3, stats.getTotalTasks());
        assertEquals(1, stats.getDoneTasks());
        assertEquals(1, stats.getErrorTasks());
        assertEquals(1, stats.getSkipTasks());
        // Averages are in seconds.
        assertTrue(stats.getDoneAvg() >= 0.015);
        assertTrue(stats.getErrorAvg() >= 0.015);
        // One row for each of the three outcomes, the skip included.
        assertEquals(3, rows.size());
    }
}
