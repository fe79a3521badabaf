/*
 * Caps how many wrapped tasks hold a run slot at once. Each wrapped task's condition becomes a
 * LazyRunPermit. The first time isOpen finds the task's own condition open, the permit claims a
 * slot: it opens at once if fewer than concLimit slots are taken, and otherwise it queues. A
 * task's end, a throw from start, or a skip of a granted permit returns the slot through
 * releasePermit, which passes freed slots to queued permits in arrival order. Permits are opened
 * only after the gate's lock is let go, since isOpen takes the gate's lock while holding a
 * permit's lock.
 */
package org.melleno.quickrun.exec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class ConcurrencyGate implements TaskSet.TaskWrapper {

    private final int concLimit;
    /**
     * Slots granted and not yet returned. The count can exceed the number of started tasks, since
     * isOpen takes a slot before start runs.
     */
    private int activeTasks;
    private Deque<LazyRunPermit> pendingPermits = new ArrayDeque<>();

    public ConcurrencyGate(int concLimit) {
        this.concLimit = concLimit;
    }

    @Override
    public Task wrap(Task task) {
        return new ProxyTask(task) {

            private LazyRunPermit permit = new LazyRunPermit(this.delegate.condition());

            @Override
            public synchronized SelectableLatch condition() {
                return permit;
            }

            @Override
            public CompletableFuture<Void> start(Executor executor) throws Exception {
                try {
                    // Blocks until the permit opens. If interrupted, the task is skipped, so a
                    // slot granted or queued in the meantime is returned or dropped.
                    permit.await();
                } catch(InterruptedException e) {
                    skip();
                    throw e;
                }
                try {
                    return delegate.start(executor).handle(this::doHandle);
                } catch(Exception e) {
                    doHandle(null, e);
                    throw e;
                }
            }

            public void skip() {
                super.skip();
                cleanPermit(permit);
            }

            private Void doHandle(Void v, Throwable e) {
                synchronized(this) {
                    releasePermit();
                }
                return null;
            }
        };
    }

    /**
     * Reported number of running tasks does not include
     * tasks which are not scheduled.
     */
    public synchronized int getActiveTaskCount() {
        return activeTasks;
    }

    private void cleanPermit(LazyRunPermit permit) {
        synchronized(this) {
            if (pendingPermits.remove(permit)) {
                return;
            }
        }
        // Only a granted permit holds a slot that must be returned. The permit's lock is taken
        // outside the gate's monitor, as isOpen takes the two the other way round.
        if (permit.hasPermit()) {
            releasePermit();
        }
    }

    private void releasePermit() {
        List<LazyRunPermit> toOpen = new ArrayList<>();
        synchronized(this) {
            activeTasks--;
            // With concLimit 2, two tasks running and one queued: when one ends, the count drops
            // to 1, the queued permit takes the slot and the count is back at 2.
            while(activeTasks < concLimit && pendingPermits.size() > 0) {
                toOpen.add(pendingPermits.removeFirst());
                activeTasks++;
            }
        }
        for(LazyRunPermit lrp: toOpen) {
            lrp.open();
        }
    }

    private void claimPermit(LazyRunPermit permit) {
        synchronized(this) {
            if (activeTasks >= concLimit) {
                pendingPermits.add(permit);
                return;
            }
            else {
                activeTasks++;
            }
        }
        permit.open();
    }

    private class LazyRunPermit extends SimpleLatch {

        private final SelectableLatch taskCond;
        private boolean active = false;

        public LazyRunPermit(SelectableLatch taskCond) {
            this.taskCond = taskCond;
        }

        @Override
        public synchronized long proposeWaitTimeNS() {
            // Once the slot is claimed or queued, 0 is returned as no hint. Before that, the
            // task's own condition gives the hint.
            if (active || taskCond == null) {
                return 0;
            }
            else {
                return taskCond.proposeWaitTimeNS();
            }
        }

        private synchronized boolean hasPermit() {
            return this.open;
        }

        @Override
        public synchronized boolean isOpen() {
            if (this.open) {
                return true;
            }
            else if (!active) {
                if (taskCond == null || taskCond.isOpen()) {
                    active = true;
                    claimPermit(this);
                    // claimPermit either opened the permit or queued it, so open is read again:
                    // true if a slot was free, false while the permit waits in the queue.
                    return this.open;
                }
                else {
                    return false;
                }
            }
            else {
                return false;
            }
        }
    }
}
