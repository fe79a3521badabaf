/*
 * Combines two latches into one that is open only while both are. It watches both, and each time
 * either calls back with both open, the watchers gathered so far are called once and dropped. If
 * the inner latches keep the default watch, which does nothing, its watchers are never called, and
 * callers must poll isOpen.
 */
package org.melleno.quickrun.exec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class MultiLatch implements SelectableLatch, Consumer<SelectableLatch> {

    private final SelectableLatch a;
    private final SelectableLatch b;

    private final List<Consumer<SelectableLatch>> watchers = new ArrayList<>();

    public MultiLatch(SelectableLatch a, SelectableLatch b) {
        this.a = a;
        this.b = b;
        // accept is this latch's watcher on both sides, so its own watchers hear when it opens.
        a.watch(this);
        b.watch(this);
    }

    @Override
    public boolean isOpen() {
        return a.isOpen() && b.isOpen();
    }

    @Override
    public long proposeWaitTimeNS() {
        long ta = a.proposeWaitTimeNS();
        long tb = b.proposeWaitTimeNS();
        // 0 means no hint, so the other side's value wins. For example, 0 and 5 ms give 5 ms, and
        // 2 ms and 5 ms give 2 ms.
        if (ta == 0) {
            return tb;
        }
        else if (tb == 0) {
            return ta;
        }
        else {
            return Math.min(ta, tb);
        }
    }

    @Override
    public void watch(Consumer<SelectableLatch> watch) {
        synchronized(this) {
            if (!isOpen()) {
                watchers.add(watch);
                return;
            }
        }
        // If the latch is already open, the watcher is called at once, outside the lock, instead
        // of being stored.
        watch.accept(this);
    }

    @Override
    public synchronized void unwatch(Consumer<SelectableLatch> watch) {
        watchers.remove(watch);
    }

    @Override
    public void accept(SelectableLatch latch) {
        List<Consumer<SelectableLatch>> toNotify = null;
        synchronized(this) {
            if (isOpen()) {
                toNotify = new ArrayList<>(watchers);
                watchers.clear();
            }
        }
        if (toNotify != null) {
            for(Consumer<SelectableLatch> watch: toNotify) {
                try {
                    watch.accept(this);
                }
                catch(Error e) {
                    // A failing watcher's exception is swallowed so the rest are still called;
                    // Errors still propagate.
                    throw e;
                }
                catch(Exception e) {
                    // ignore
                }
            }
        }
    }
}
