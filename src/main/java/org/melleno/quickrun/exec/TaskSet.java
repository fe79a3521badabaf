/*
 * Supplies tasks one poll at a time, with null marking the end. wrap passes each polled task
 * through a TaskWrapper. The factories adapt a Runnable or a Supplier, and inSequence and limit
 * are wrap calls with a one-slot ConcurrencyGate or a TaskCountGate.
 */
package org.melleno.quickrun.exec;

import java.util.function.Supplier;

public interface TaskSet {

    public static TaskSet of(Runnable task) {
        return new TaskSet() {
            @Override
            public Task pollNextTask() {
                // Never returns null, and isEmpty stays false, so this set never ends by itself;
                // each poll gives a new Task around the same runnable.
                return Task.of(task);
            }
        };
    }

    public static TaskSet of(Supplier<Runnable> tasks) {
        return new TaskSet() {

            volatile boolean exhausted = false;

            @Override
            public boolean isEmpty() {
                return exhausted;
            }

            @Override
            public Task pollNextTask() {
                Runnable task = tasks.get();
                if (task == null) {
                    // The set ends at the first null from the supplier. exhausted is volatile so
                    // isEmpty sees it from other threads.
                    exhausted = true;
                    return null;
                }
                else {
                    return Task.of(task);
                }
            }

        };
    }

    /**
     * Default implementation does not heavily rely on this.
     * Probably do not implement this unless {@link TaskSet}
     * is known to be empty without actual polling.
     */
    public default boolean isEmpty() {
        return false;
    }

    /**
     * @return Instance of {@link Task} or null if set is exhausted.
     */
    public Task pollNextTask();

    /**
     * @return remaining tasks count if available or null.
     */
    public default Long getRemaingSize() {
        return null;
    }

    public default TaskSet wrap(TaskWrapper wrapper) {
        TaskSet self = this;
        return new TaskSet() {

            volatile boolean exhausted = false;

            @Override
            public Task pollNextTask() {
                Task task = self.pollNextTask();
                task = task == null ? null : wrapper.wrap(task);
                // A null from either the source or the wrapper marks the set as ended.
                if (task == null) {
                    exhausted = true;
                }
                return task;
            }

            @Override
            public Long getRemaingSize() {
                // Passed through as the source reports it, not reduced by wrapping.
                return self.getRemaingSize();
            }

            @Override
            public boolean isEmpty() {
                return exhausted || self.isEmpty();
            }
        };
    }

    public default TaskSet inSequence() {
        return wrap(new ConcurrencyGate(1));
    }

    public default TaskSet limit(int maxTaskCount) {
        return wrap(new TaskCountGate(maxTaskCount));
    }

    public interface TaskWrapper {

        public Task wrap(Task task);
    }

}
