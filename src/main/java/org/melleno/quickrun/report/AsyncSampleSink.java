/*
 * Hands rows from producers to a slower consumer: accept queues rows in a bounded queue, and a
 * daemon worker thread started in the constructor passes each one to the wrapped sink. close marks
 * the sink closed and wakes the worker. The worker then drains what is still queued, runs the
 * optional closer and releases join, so close must come before join or join waits forever.
 */
package org.melleno.quickrun.report;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class AsyncSampleSink implements Consumer<SampleRow> {

    private final Thread thread;
    private final BlockingQueue<SampleRow> queue;
    private final Consumer<SampleRow> sink;
    private final Runnable closer;
    /**
     * A zero count is the closed flag checked by both accept and the worker loop.
     */
    private final CountDownLatch closedLatch = new CountDownLatch(1);
    /**
     * The worker counts this down only after the final drain and the closer have run.
     */
    private final CountDownLatch flushLatch = new CountDownLatch(1);

    public AsyncSampleSink(Consumer<SampleRow> sink, Runnable closer, int queueSize) {
        thread = new Thread("AsyncSampleSink") {
            @Override
            public void run() {
                process();
            }};
        thread.setDaemon(true);
        // ArrayBlockingQueue rejects a queueSize below 1.
        queue = new ArrayBlockingQueue<>(queueSize);
        this.sink = sink;
        this.closer = closer;
        thread.start();
    }

    @Override
    public void accept(SampleRow t) {
        if (closedLatch.getCount() == 0) {
            throw new IllegalArgumentException("Closed");
        }
        try {
            // Blocks while the queue is full, so a slow sink throttles producers; if interrupted,
            // the row is dropped and the interrupt flag is restored.
            queue.put(t);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void close() {
        closedLatch.countDown();
        // Wakes the worker from its timed poll so it sees the closed state at once.
        thread.interrupt();
    }

    public void join() throws InterruptedException {
        flushLatch.await();
    }

    private void process() {
        do {
            try {
                SampleRow row = queue.poll(1, TimeUnit.SECONDS);
                if (row != null) {
                    feed(row);
                }
            } catch (InterruptedException e) {
                // ignore
            }
        } while (closedLatch.getCount() != 0);
        drainAndFlush();
        flushLatch.countDown();
    }

    /**
     * Sink exceptions are swallowed so one bad row cannot stop the worker.
     */
    private void feed(SampleRow row) {
        try {
            sink.accept(row);
        } catch (Exception e) {
            // ignore
        }
    }

    private void drainAndFlush() {
        while(true) {
            SampleRow row = queue.poll();
            if (row == null) {
                if (closer != null) {
                    try {
                        closer.run();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                return;
            }
            feed(row);
        }
    }
}
