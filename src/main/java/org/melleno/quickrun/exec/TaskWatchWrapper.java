/*
 * Reports each wrapped task's outcome to a TaskWatch. start records the wall-clock instant and a
 * nanoTime mark. When the delegate's future ends, a completion or failure is reported with the
 * nanoseconds elapsed. skip reports an instant alone.
 */
package org.melleno.quickrun.exec;

import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public class TaskWatchWrapper implements TaskSet.TaskWrapper {

    private final TaskWatch watch;

    public TaskWatchWrapper(TaskWatch watch) {
        this.watch = watch;
    }

    @Override
    public Task wrap(Task task) {
        if (task == null) {
            // Passing null through lets TaskSet.wrap still see the end of its source.
            return null;
        }
        return new ProxyTask(task) {

            @Override
            public CompletableFuture<Void> start(Executor executor) throws Exception {
                Instant ts = Instant.now();
                long nt = System.nanoTime();
                try {
                    return delegate.start(executor).handle((v,e) -> doHandle(ts, nt, e));
                } catch (Exception e) {
                    // A failure thrown by start is reported too, since no future carries it.
                    watch.taskFailed(ts, System.nanoTime() - nt);
                    throw e;
                }
            }

            @Override
            public void skip() {
                try {
                    // An exception thrown by the watch is ignored, so skip returns normally.
                    watch.taskSkipped(Instant.now());
                } catch (RuntimeException e) {
                    // ignore
                }
            }

            private Void doHandle(Instant ts, long startNs, Throwable e) {
                long dur = System.nanoTime() - startNs;
                if (e == null) {
                    watch.taskCompleted(ts, dur);
                    return null;
                }
                else {
                    watch.taskFailed(ts, dur);
                    // Throwing inside handle fails the returned future with a CompletionException
                    // around the rethrown exception; checked causes are first wrapped in a
                    // RuntimeException.
                    if (e instanceof RuntimeException) {
                        throw (RuntimeException) e;
                    }
                    else {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
    }
}
