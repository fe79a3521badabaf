package org.melleno.quickrun.exec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Latch that stays closed until open() is called. Watchers are called once, outside the latch's
 * monitor, so they may take other locks and call back into the latch.
 */
public class SimpleLatch implements SelectableLatch {

    /**
     * Guarded by this latch's monitor.
     */
    protected boolean open = false;
    private final List<Consumer<SelectableLatch>> watchers = new ArrayList<>();

    @Override
    public synchronized boolean isOpen() {
        return open;
    }

    public void open() {
        List<Consumer<SelectableLatch>> toNotify;
        synchronized(this) {
            open = true;
            toNotify = new ArrayList<>(watchers);
            watchers.clear();
        }
        for(Consumer<SelectableLatch> watch: toNotify) {
            watch.accept(this);
        }
    }

    @Override
    public void watch(Consumer<SelectableLatch> watch) {
        synchronized(this) {
            // The field is read rather than isOpen, which a subclass may give side effects.
            if (!open) {
                watchers.add(watch);
                return;
            }
        }
        watch.accept(this);
    }

    @Override
    public synchronized void unwatch(Consumer<SelectableLatch> watch) {
        watchers.remove(watch);
    }
}
