/*
 * Runs Jobs and TaskSets, returning a WorkUnit that tracks each TaskSet's progress.
 */
package org.melleno.quickrun.exec;

public interface TaskExecutor {

    public void schedule(Job job);

    public WorkUnit schedule(TaskSet taskSet);

    public ExecutionUnit newExecutionUnit();
}
