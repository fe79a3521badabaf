package org.melleno.util.concurrent;

/**
 * Barrier that a task passes before it starts; await blocks until the caller may go on, so an
 * implementation can pace the tasks that pass it.
 */
public interface BlockingBarrier {

    public void await() throws InterruptedException;
}
