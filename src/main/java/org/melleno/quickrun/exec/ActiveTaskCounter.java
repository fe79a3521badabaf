/*
 * Counts running and finished tasks by wrapping each Task. Starting a wrapped task raises an
 * active count. Its end, whether success, failure or a throw from start, lowers that count and
 * raises a completed count. Each end releases one semaphore permit, which wakes joinWithTasks to
 * check again whether the active count is zero.
 */
package org.melleno.quickrun.exec;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ActiveTaskCounter implements TaskSet.TaskWrapper {

    private final AtomicLong completedTasks = new AtomicLong();
    private final AtomicInteger activeTasks = new AtomicInteger();
    private final Semaphore signal = new Semaphore(0);


    @Override
    public Task wrap(Task task) {
        return new ProxyTask(task) {
            @Override
            public CompletableFuture<Void> start(Executor executor) throws Exception {
                try {
                    activeTasks.incrementAndGet();
                    // Permits left over from earlier ends are dropped, so a joiner that sees this
                    // task active waits for a fresh end instead of spinning on old permits.
                    signal.drainPermits();
                    // handle runs doHandle on success and on failure alike and returns null, so
                    // the future handed back completes normally either way.
                    return delegate.start(executor).handle(this::doHandle);
                } catch(Exception e) {
                    doHandle(null, e);
                    throw e;
                }
            }

            private Void doHandle(Void v, Throwable e) {
                synchronized(this) {
                    releasePermit();
                }
                return null;
            }
        };
    }

    public int getActiveTaskCount() {
        return activeTasks.get();
    }

    public long getCompletedTaskCount() {
        return completedTasks.get();
    }

    public void joinWithTasks() throws InterruptedException {
        while(activeTasks.get() > 0) {
            signal.acquire();
        }
    }

    private void releasePermit() {
        activeTasks.decrementAndGet();
        completedTasks.incrementAndGet();
        // wake up joinWithTasks
        signal.release(1);
    }
}
