/* Stand-in for the host framework's class of this name: only what the airwatch subsystem calls. */
package org.galvirio.ccs.utilities.scheduler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler {

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(run -> {
        Thread thread = new Thread(run, "scheduler");
        thread.setDaemon(true);
        return thread;
    });

    /** A run that throws is logged, and the schedule goes on. */
    public PeriodicTask scheduleWithFixedDelay(final Runnable task, final long initialDelay,
            final long delay, final TimeUnit unit) {
        return new PeriodicTask(executor.scheduleWithFixedDelay(() -> {
            try {
                task.run();
            } catch (RuntimeException exc) {
                Logger.getLogger(Scheduler.class.getName()).log(Level.SEVERE, "Periodic task failed", exc);
            }
        }, initialDelay, delay, unit));
    }
}
