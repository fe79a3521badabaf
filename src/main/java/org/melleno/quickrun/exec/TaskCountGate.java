package org.melleno.quickrun.exec;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Lets the first maxTaskCount tasks through; every later one is dropped as null, which ends the
 * wrapped set.
 */
public class TaskCountGate implements TaskSet.TaskWrapper {

    private final long maxTaskCount;
    private final AtomicLong passed = new AtomicLong();

    public TaskCountGate(long maxTaskCount) {
        this.maxTaskCount = maxTaskCount;
    }

    @Override
    public Task wrap(Task task) {
        return passed.incrementAndGet() <= maxTaskCount ? task : null;
    }
}
