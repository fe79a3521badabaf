package org.melleno.quickrun.exec;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Latch with "watch" protocol, so it could be used in "select" operations.
 */
public interface SelectableLatch {

    static SelectableLatch openLatch() {
        return Latches.openLatch();
    }

    boolean isOpen();

    /**
     * if latch could not be polled, ask latch for expexted wait time (non-distruptive)
     */
    public default long proposeWaitTimeNS() {
        // Zero means no estimate is available.
        return 0;
    }

    public default void watch(Consumer<SelectableLatch> watch) {
        // do nothing by default
    }

    public default void unwatch(Consumer<SelectableLatch> watch) {
        // do nothing by default
    }

    public default SelectableLatch combine(SelectableLatch latch) {
        // A null latch adds no condition, so this latch is returned as is.
        return (latch == null) ? this : new MultiLatch(this, latch);
    }

    /**
     * Blocks until open, polling in 100 ms steps; latches without watch support are picked up by
     * rescanning.
     */
    public default void await() throws InterruptedException {
        // FIXME optimize
        LatchSelector selector = new LatchSelector();
        selector.add(this);
        try {
            while (selector.poll(100, TimeUnit.MILLISECONDS) == null) {}
        }
        finally {
            selector.clean();
        }
    }

}
