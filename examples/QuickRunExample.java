/*
 * Runs one failing-and-sleeping workload twice through the quickrun execution manager: first on a
 * throughput executor capped at a thread count, then on a scheduled executor paced to a rate that
 * skips a due task whenever the in-flight limit is reached. Both phases write through one
 * asynchronous sink over a CSV store, and each phase's stats object starts from a sample that
 * carries that phase's coordinates. The sink is closed and joined only after both phases have
 * joined, and the manager is stopped last.
 */
import java.io.File;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.melleno.quickrun.exec.ExecutionManager;
import org.melleno.quickrun.exec.SimpleExecutionManager;
import org.melleno.quickrun.exec.TaskSet;
import org.melleno.quickrun.exec.TaskWatchWrapper;
import org.melleno.quickrun.report.AsyncSampleSink;
import org.melleno.quickrun.report.ExecSample;
import org.melleno.quickrun.report.SimpleCSVSampleStore;
import org.melleno.quickrun.report.SimpleTaskStats;

/**
 * Runs the same number of tasks on a throughput executor, then on a scheduled executor that skips
 * tasks past its in-flight limit, and writes one CSV row per task.
 *
 * Arguments: CSV path, task count, thread count, rate (starts a second), in-flight limit.
 */
public class QuickRunExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: QuickRunExample CSV_PATH TASKS THREADS RATE IN_FLIGHT_LIMIT");
            // Exits before any argument is read, so a short argument list never reaches the array
            // accesses below.
            System.exit(2);
        }
        // A non-numeric count throws NumberFormatException here, before the CSV file is opened.
        int tasks = Integer.parseInt(args[1]);
        int threads = Integer.parseInt(args[2]);
        SimpleCSVSampleStore store = new SimpleCSVSampleStore(new File(args[0]));
        // The sink takes the store's append and close as method references.
        AsyncSampleSink sink = new AsyncSampleSink(store::append, store::close, 1000);
        ExecutionManager manager = new SimpleExecutionManager();

        // LinkedHashMap keeps insertion order, and the map is changed in place for the second
        // phase, so its keys there are phase, threads and rate in that order.
        Map<String, String> coords = new LinkedHashMap<>();
        coords.put("phase", "throughput");
        coords.put("threads", args[2]);
        SimpleTaskStats throughput = new SimpleTaskStats(new ExecSample(coords, Instant.now(), 0, ""), sink);
        // join blocks until every task of the set has finished or been reported, so the stats
        // printed next are complete for this phase.
        manager.buildThroughputExecetor()
                .setThreadCount(threads)
                .setReporter(new TaskWatchWrapper(throughput))
                .build().schedule(tasks(tasks)).join();
        print("throughput", throughput);

        // Replacing an existing key keeps its position at the front of the map.
        coords.put("phase", "scheduled");
        coords.put("rate", args[3]);
        SimpleTaskStats scheduled = new SimpleTaskStats(new ExecSample(coords, Instant.now(), 0, ""), sink);
        // The rate becomes an interval of one second divided by the rate; for example, 50 gives
        // 20,000,000 ns between starts. With skipping on, due tasks past the in-flight limit are
        // skipped and counted under SKIP.
        manager.buildScheduledExecutor()
                .setRate(Double.parseDouble(args[3]))
                .setThreadLimit(threads)
                .setInFlightTaskLimit(Integer.parseInt(args[4]))
                .setSkipOnInFlightLimitBreached()
                .setReporter(new TaskWatchWrapper(scheduled))
                .build().schedule(tasks(tasks)).join();
        print("scheduled", scheduled);

        sink.close();
        sink.join();
        // Stopping the manager shuts its pools down with shutdownNow, so it comes after the sink
        // has been joined.
        manager.stop();
    }

    /**
     * Tasks that sleep a few milliseconds; every tenth throws instead.
     */
    private static TaskSet tasks(int count) {
        // One counter is shared by every task of the set across threads, so the tenth, twentieth
        // and later starts fail; for 25 tasks, 2 fail. Skipped tasks never run and never advance
        // it.
        AtomicInteger started = new AtomicInteger();
        return TaskSet.of(() -> {
            if (started.incrementAndGet() % 10 == 0) {
                // Thrown before the sleep, so failing tasks end almost at once and the ERROR
                // average stays well below the OK one.
                throw new IllegalStateException("every tenth task fails");
            }
            try {
                Thread.sleep(5);
            }
            catch(InterruptedException e) {
                // Restores the interrupt flag so the pool thread still sees an interrupt, such as
                // one from shutdownNow.
                Thread.currentThread().interrupt();
            }
        }).limit(count);
    }

    private static void print(String phase, SimpleTaskStats stats) {
        System.out.printf("%s: %d tasks, OK %d (avg %.4f s), ERROR %d (avg %.4f s), SKIP %d%n", phase,
                stats.getTotalTasks(), stats.getDoneTasks(), stats.getDoneAvg(), stats.getErrorTasks(),
                stats.getErrorAvg(), stats.getSkipTasks());
    }
}
