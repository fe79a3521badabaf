/*
 * Tests TaskSet: a set built on a supplier that ends when the supplier returns null, limit cutting
 * a set short, and inSequence keeping a set to one running task under a ThroughputScheduler on a
 * cached pool.
 */
package org.melleno.quickrun.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TaskSetTest {

    @Test
    void supplierSetEndsOnNullAndLimitCutsItShort() throws Exception {
        List<String> done = new ArrayList<>();
        Iterator<String> names = List.of("a", "b", "c").iterator();
        // Supplies tasks for a, b and c, then null once the iterator is spent.
        TaskSet set = TaskSet.of(() -> {
            if (!names.hasNext()) {
                return null;
            }
            String name = names.next();
            return () -> done.add(name);
        });
        TaskSet limited = set.limit(2);
        limited.pollNextTask().start(Runnable::run);
        limited.pollNextTask().start(Runnable::run);
        // The set is not known to be empty until a poll comes back null.
        assertFalse(limited.isEmpty());
        assertNull(limited.pollNextTask());
        assertTrue(limited.isEmpty());
        assertEquals(List.of("a", "b"), done);

        // The limited set's third poll already drew c from the supplier and dropped it, so the
        // underlying set is spent as well.
        assertNull(set.pollNextTask());
        assertTrue(set.isEmpty());
    }

    @Test
    void inSequenceRunsOneTaskAtATime() throws Exception {
        AtomicInteger running = new AtomicInteger();
        AtomicInteger maxRunning = new AtomicInteger();
        TaskSet set = TaskSet.of(() -> {
            maxRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
            // Yielding while counted as running widens the window for any overlap to show.
            Thread.yield();
            running.decrementAndGet();
        }).limit(30).inSequence();
        ExecutorService pool = Executors.newCachedThreadPool();
        try {
            ThroughputScheduler scheduler = new ThroughputScheduler(set);
            scheduler.start(pool);
            scheduler.join();
        }
        finally {
            // In finally so the pool's threads end even when the scheduler fails.
            pool.shutdownNow();
        }
        // With 30 tasks on a cached pool, a peak of one shows inSequence held them to one at a
        // time.
        assertEquals(1, maxRunning.get());
    }
}
