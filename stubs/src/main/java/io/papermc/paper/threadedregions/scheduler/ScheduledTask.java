// Stand-in for the Paper server API: a task on the stand-in server's tick clock.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

public final class ScheduledTask {
    final Consumer<ScheduledTask> action;
    final long period;
    long due;
    boolean cancelled;

    ScheduledTask(Consumer<ScheduledTask> action, long due, long period) {
        this.action = action;
        this.due = due;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
