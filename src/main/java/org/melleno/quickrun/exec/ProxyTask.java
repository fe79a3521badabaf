package org.melleno.quickrun.exec;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Base of task wrappers: hands condition, start and skip on to the delegate.
 */
public class ProxyTask implements Task {

    protected final Task delegate;

    public ProxyTask(Task delegate) {
        this.delegate = delegate;
    }

    @Override
    public SelectableLatch condition() {
        return delegate.condition();
    }

    @Override
    public CompletableFuture<Void> start(Executor executor) throws Exception {
        return delegate.start(executor);
    }

    @Override
    public void skip() {
        delegate.skip();
    }
}
