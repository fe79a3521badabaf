package org.melleno.quickrun.exec;

import java.util.concurrent.Executor;
import java.util.concurrent.Phaser;

/**
 * Job that polls tasks on one executor thread and submits each once its condition opens, until the
 * set is exhausted or stop is called.
 */
public class ThroughputScheduler implements Job {

    private Executor executor;
    private boolean started = false;
    private volatile boolean terminated = false;

    /**
     * One party for the polling loop and one for each task handed to the executor and not yet
     * started; it terminates once the loop has ended and every handed task has started.
     */
    private final Phaser handOffs = new Phaser();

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
        handOffs.register();
        executor.execute(this::schedule);
    }

    @Override
    public boolean isCompleted() {
        // Done only when no more tasks will be polled, every polled task has started and every
        // started task has finished.
        return (terminated || taskSet.isEmpty()) && handOffs.getRegisteredParties() == 0
                && taskCounter.getActiveTaskCount() == 0;
    }

    @Override
    public void stop() {
        terminated = true;
    }

    @Override
    public void join() throws InterruptedException {
        // The polling loop ends and every handed task starts first, so no new task can raise the
        // active count while running tasks are awaited.
        handOffs.awaitAdvanceInterruptibly(0);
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
                    handOffs.register();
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
            handOffs.arriveAndDeregister();
        }
    }

    private void start(Task task) {
        // Tasks submitted before stop but not yet started are not run; they are skipped, which
        // gives back what their condition claimed, such as a gate's slot.
        try {
            if (!terminated) {
                task.start(executor);
            }
            else {
                task.skip();
            }
        }
        catch (Exception e) {
            // ignore
        }
        finally {
            handOffs.arriveAndDeregister();
        }
    }
}
