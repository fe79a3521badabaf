/*
 * Lets one thread wait for whichever of several latches opens first. add files each latch as open
 * or pending, and pending ones get a watch callback. poll hands back open latches in the order
 * they were found. Between scans of the pending latches it sleeps on this object's monitor until
 * one opens or the deadline passes.
 */
package org.melleno.quickrun.exec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class LatchSelector {

    // TODO better data structures
    private final List<SelectableLatch> pendingLatches = new ArrayList<>();
    private final Deque<SelectableLatch> openLatches = new ArrayDeque<>();

    private final Consumer<SelectableLatch> watch = this::onOpen;

    public synchronized void add(SelectableLatch latch) {
        if (latch.isOpen()) {
            openLatches.add(latch);
        }
        else {
            pendingLatches.add(latch);
            // in case it supports watch
            latch.watch(this.watch);
        }
    }

    public synchronized SelectableLatch poll(long timeout, TimeUnit tu) throws InterruptedException {
        long deadline = System.nanoTime() + tu.toNanos(timeout);
        while(true) {
            // update list
            while(openLatches.isEmpty()) {
                waitForLatches(deadline);
                // A deadline already past still gets one scan, so a latch open now is found; if
                // none is, poll returns null.
                if (deadline < System.nanoTime()) {
                    break;
                }
            }
            if (openLatches.isEmpty()) {
                return null;
            }
            else {
                return openLatches.removeFirst();
            }
        }
    }

    private synchronized void waitForLatches(long deadline) throws InterruptedException {
        long sleepDelay = Long.MAX_VALUE;
        // A copy is walked, since isOpen may call onOpen, which moves the latch itself.
        Iterator<SelectableLatch> it = new ArrayList<>(pendingLatches).iterator();
        while(it.hasNext()) {
            SelectableLatch latch = it.next();
            long delay = latch.proposeWaitTimeNS();
            if (latch.isOpen()) {
                if (pendingLatches.remove(latch)) {
                    openLatches.add(latch);
                }
                continue;
            }
            if (delay > 0) {
                sleepDelay = Math.min(delay, sleepDelay);
            }
        }
        if (openLatches.size() > 0) {
            return;
        }
        // The sleep is the smallest positive wait a pending latch proposes, capped by the time
        // left. For example, proposals of 30 ms and 80 ms with 200 ms left give 30 ms. If none is
        // proposed, it sleeps until the deadline or a notify. Below 1 ms there is no wait, and the
        // scan repeats at once.
        long stime = Math.min(sleepDelay, Math.max(0, deadline - System.nanoTime()));
        long stimeMS = TimeUnit.NANOSECONDS.toMillis(stime);
        if (stimeMS > 0) {
            this.wait(stimeMS);
        }
    }

    private synchronized void onOpen(SelectableLatch latch) {
        if (latch.isOpen()) {
            pendingLatches.remove(latch);
            openLatches.add(latch);
            // The wait releases the monitor, so this can run while poll sleeps, and notifyAll ends
            // that sleep early.
            notifyAll();
        }
    }

    public synchronized void clean() {
        for(SelectableLatch pl: pendingLatches) {
            pl.unwatch(watch);
        }
        pendingLatches.clear();
        openLatches.clear();
    }
}
