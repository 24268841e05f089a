/* Stand-in for the host framework's class of this name: only what the airwatch subsystem calls. */
package org.galvirio.ccs.utilities.scheduler;

import java.util.concurrent.ScheduledFuture;

public class PeriodicTask {

    private final ScheduledFuture<?> future;

    PeriodicTask(final ScheduledFuture<?> future) {
        this.future = future;
    }

    /** Stops further runs; with true, also interrupts a run in progress. */
    public void cancel(final boolean mayInterrupt) {
        future.cancel(mayInterrupt);
    }
}
