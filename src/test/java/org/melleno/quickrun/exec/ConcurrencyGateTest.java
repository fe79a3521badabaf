/*
 * Tests the ConcurrencyGate wrapper: tasks are admitted through their conditions up to a limit and
 * then in the order they were wrapped. A slot comes back on completion, on failure, on skip and
 * when start throws. A skip racing with a poll of the condition must not deadlock.
 */
package org.melleno.quickrun.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;

import org.junit.jupiter.api.Test;

class ConcurrencyGateTest {

    /**
     * start hands back the test's own future, so the task holds its slot until the test completes
     * that future.
     */
    private static Task until(CompletableFuture<Void> end) {
        return new Task() {
            @Override
            public CompletableFuture<Void> start(Executor executor) {
                return end;
            }
        };
    }

    @Test
    void admitsUpToTheLimitThenInArrivalOrder() throws Exception {
        ConcurrencyGate gate = new ConcurrencyGate(2);
        CompletableFuture<Void> end1 = new CompletableFuture<>();
        CompletableFuture<Void> end2 = new CompletableFuture<>();
        Task t1 = gate.wrap(until(end1));
        Task t2 = gate.wrap(until(end2));
        Task t3 = gate.wrap(until(new CompletableFuture<>()));
        Task t4 = gate.wrap(until(new CompletableFuture<>()));
        Task t5 = gate.wrap(until(new CompletableFuture<>()));
        // Only the first two wrapped tasks see open conditions; wrapping order sets the queue
        // order of the rest.
        assertTrue(t1.condition().isOpen());
        assertTrue(t2.condition().isOpen());
        assertFalse(t3.condition().isOpen());
        assertFalse(t4.condition().isOpen());
        assertFalse(t5.condition().isOpen());
        t1.start(Runnable::run);
        t2.start(Runnable::run);

        // Freeing one slot opens t3, the earliest waiter, and leaves t4 and t5 closed.
        end1.complete(null);
        assertTrue(t3.condition().isOpen());
        assertFalse(t4.condition().isOpen());

        // A skipped task leaves the queue; a failed one still gives its slot back.
        t4.skip();
        end2.completeExceptionally(new IllegalStateException());
        assertTrue(t5.condition().isOpen());
        // The count includes t3, which was admitted but never started, and t5. Skipping t3 gives
        // its slot back.
        assertEquals(2, gate.getActiveTaskCount());
        t3.skip();
        assertEquals(1, gate.getActiveTaskCount());
    }

    @Test
    void checkedFailureFromStartGivesBackTheSlotAndTheActiveCount() {
        ConcurrencyGate gate = new ConcurrencyGate(1);
        // The counter wraps outside the gate, so a single throw must unwind both counts.
        ActiveTaskCounter counter = new ActiveTaskCounter();
        Task task = counter.wrap(gate.wrap(new Task() {
            @Override
            public CompletableFuture<Void> start(Executor executor) throws IOException {
                // A checked exception thrown from start, rather than a failed future.
                throw new IOException("refused");
            }
        }));
        assertTrue(task.condition().isOpen());
        assertThrows(IOException.class, () -> task.start(Runnable::run));
        assertEquals(0, gate.getActiveTaskCount());
        assertEquals(0, counter.getActiveTaskCount());
    }

    @Test
    void skipWhileThePermitIsPolledDoesNotDeadlock() throws Exception {
        ConcurrencyGate gate = new ConcurrencyGate(1);
        Semaphore polled = new Semaphore(0);
        Semaphore goOn = new Semaphore(0);
        // The poller signals `polled` and then blocks inside isOpen until goOn is released. This
        // holds it in the middle of the gate's condition check.
        SelectableLatch ready = () -> {
            polled.release();
            goOn.acquireUninterruptibly();
            return true;
        };
        Task task = gate.wrap(new Task() {
            @Override
            public CompletableFuture<Void> start(Executor executor) {
                return new CompletableFuture<>();
            }

            @Override
            public SelectableLatch condition() {
                return ready;
            }
        });
        Thread poller = new Thread(() -> task.condition().isOpen());
        Thread skipper = new Thread(task::skip);
        // Daemon threads keep a deadlocked pair from holding the JVM open after a failure.
        poller.setDaemon(true);
        skipper.setDaemon(true);
        // The poller holds the permit while the skipper waits for it; then the poller claims a slot.
        poller.start();
        polled.acquire();
        skipper.start();
        // Spins until the skipper is blocked on a monitor, proving it waits on what the poller
        // holds.
        while(skipper.getState() != Thread.State.BLOCKED) {
            Thread.onSpinWait();
        }
        goOn.release();
        while(poller.isAlive()) {
            // Both threads blocked at once is the deadlock this test rules out.
            assertFalse(poller.getState() == Thread.State.BLOCKED && skipper.getState() == Thread.State.BLOCKED);
            Thread.onSpinWait();
        }
        skipper.join();
        // The slot the poller claimed is released by the skip, so nothing stays active.
        assertEquals(0, gate.getActiveTaskCount());
    }
}
