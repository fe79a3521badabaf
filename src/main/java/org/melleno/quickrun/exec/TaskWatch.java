/*
 * Receives task outcomes: a start instant with a nanosecond duration, or an instant alone for
 * skips.
 */
package org.melleno.quickrun.exec;

import java.time.Instant;

public interface TaskWatch {

    public void taskCompleted(Instant timestamp, long duration);

    public void taskFailed(Instant timestamp, long duration);

    public void taskSkipped(Instant timestamp);
}
