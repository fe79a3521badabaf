package org.melleno.quickrun.exec;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;

/**
 * Job that polls tasks on one executor thread and submits each once its condition opens, until the
 * set is exhausted or stop is called.
 */
public class ThroughputScheduler implements Job {

    private Executor executor;
    private boolean started = false;
    private volatile boolean terminated = false;

    private CountDownLatch joinLatch = new CountDownLatch(1);

    private final TaskSet taskSet;
    private final ActiveTaskCounter taskCounter = new ActiveTaskCounter();

    public ThroughputScheduler(TaskSet taskSet) {
        this.taskSet = taskSet;
    }

   @Override
    public synchronized void start(Executor executor) {
        if (started) {
            throw new IllegalArgumentException("Job could be started only once");
        }
        started = true;
        this.executor = executor;
        executor.execute(this::schedule);
    }

    @Override
    public boolean isCompleted() {
        // Done only when no more tasks will be polled and every started task has finished.
        return (terminated || taskSet.isEmpty()) && taskCounter.getActiveTaskCount() == 0;
    }

    @Override
    public void stop() {
        terminated = true;
    }

    @Override
    public void join() throws InterruptedException {
        // The polling loop ends first so no new task can raise the active count while running
        // tasks are awaited.
        joinLatch.await();
        // wait for all tasks are complted
        taskCounter.joinWithTasks();
    }

    private void schedule() {
        try {
            while(!terminated) {
                Task task = taskSet.pollNextTask();
                if (task == null) {
                    return;
                }
                else {
                    Task wtask = taskCounter.wrap(task);
                    SelectableLatch latch = wtask.condition();
                    if (latch !=  null) {
                        // Blocks the polling thread, so the next task is not polled until this one
                        // may run.
                        latch.await();
                    }
                    executor.execute(() -> start(wtask));
                }
            }
        }
        catch(InterruptedException e) {
            // exit
            Thread.currentThread().interrupt();
        }
        finally {
            // Released on every exit, including interrupt, so join cannot hang on the loop.
            joinLatch.countDown();
        }
    }

    private void start(Task task) {
        // Tasks submitted before stop but not yet started are not run.
        if (!terminated) {
            try {
                task.start(executor);
            }
            catch (Exception e) {
                // ignore
            }
        }
    }
}
