/*
 * Tests SimpleLatch await and combine, the watchers of a combined latch, and LatchSelector
 * polling, which must wake at a latch's wait hint and return null on timeout.
 */
package org.melleno.quickrun.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LatchTest {

    /**
     * Runs the action after 20 ms on a new thread, so the test thread is already waiting; an
     * interrupt ends the thread without the action.
     */
    private static Thread later(Runnable action) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(20);
            }
            catch(InterruptedException e) {
                return;
            }
            action.run();
        });
        thread.start();
        return thread;
    }

    @Test
    void awaitReturnsOnceTheLatchOpens() throws Exception {
        SimpleLatch latch = new SimpleLatch();
        Thread opener = later(latch::open);
        latch.await();
        assertTrue(latch.isOpen());
        opener.join();
        // Combining with null returns the same latch, which covers tasks whose condition is null.
        assertSame(latch, latch.combine(null));
    }

    @Test
    void combinedLatchOpensWhenBothDoAndThenTellsItsWatchers() {
        SimpleLatch a = new SimpleLatch();
        SimpleLatch b = new SimpleLatch();
        SelectableLatch both = a.combine(b);
        List<SelectableLatch> heard = new ArrayList<>();
        both.watch(heard::add);
        // Opening one side leaves the combined latch closed and its watcher not yet called.
        a.open();
        assertFalse(both.isOpen());
        assertTrue(heard.isEmpty());
        b.open();
        assertTrue(both.isOpen());
        // The watcher is called once, with the combined latch rather than an inner one.
        assertEquals(List.of(both), heard);
    }

    @Test
    void pollWakesAtTheWaitHintAndGivesNullWhenNothingOpens() throws Exception {
        // The window opens 30 ms from now.
        long due = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(30);
        // Open for one second only, so a selector that slept out its timeout would miss it.
        SelectableLatch window = new SelectableLatch() {
            @Override
            public boolean isOpen() {
                long now = System.nanoTime();
                return now >= due && now < due + TimeUnit.SECONDS.toNanos(1);
            }

            @Override
            public long proposeWaitTimeNS() {
                return Math.max(0, due - System.nanoTime());
            }
        };
        LatchSelector selector = new LatchSelector();
        selector.add(window);
        selector.add(new SimpleLatch());
        // A ten-second timeout must still return within the one-second window, so the selector has
        // to wake at the 30 ms hint.
        assertSame(window, selector.poll(10, TimeUnit.SECONDS));
        // Null while the window is likely still open shows the returned latch is not offered
        // again; the never-opened latch lets the poll time out.
        assertNull(selector.poll(10, TimeUnit.MILLISECONDS));
        selector.clean();
    }
}
