// Stand-in for the Paper server API: the one tick clock (20 ticks a second) that runs every task of the
// stand-in server, in the order they were scheduled, on the thread that calls tick().
package io.papermc.paper.threadedregions.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public final class GlobalRegionScheduler {
    private final List<ScheduledTask> tasks = new ArrayList<>();
    private long now;

    public ScheduledTask run(JavaPlugin plugin, Consumer<ScheduledTask> task) {
        return schedule(task, 1, 0);
    }

    public ScheduledTask runAtFixedRate(JavaPlugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return schedule(task, initialDelayTicks, periodTicks);
    }

    ScheduledTask schedule(Consumer<ScheduledTask> action, long delayTicks, long periodTicks) {
        ScheduledTask task = new ScheduledTask(action, now + delayTicks, periodTicks);
        tasks.add(task);
        return task;
    }

    /** Drops every task, as a server does with a disabled plugin's. */
    public void cancelAll() {
        tasks.clear();
    }

    /** One tick passes: every task due by now runs, with those that the running ones schedule for now. */
    public void tick() {
        now++;
        for (ScheduledTask task = nextDue(); task != null; task = nextDue()) {
            task.action.accept(task);
            if (task.period > 0 && !task.cancelled) {
                task.due += task.period;
                tasks.add(task);
            }
        }
    }

    private ScheduledTask nextDue() {
        tasks.removeIf(task -> task.cancelled);
        for (ScheduledTask task : tasks) {
            if (task.due <= now) {
                tasks.remove(task);
                return task;
            }
        }
        return null;
    }
}
