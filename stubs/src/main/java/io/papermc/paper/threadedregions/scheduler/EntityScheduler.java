// Stand-in for the Paper server API: a player's scheduler. Its tasks run on the stand-in's one tick clock, and
// also after the player has left, so none is ever retired.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public final class EntityScheduler {
    private final GlobalRegionScheduler clock;

    public EntityScheduler(GlobalRegionScheduler clock) {
        this.clock = clock;
    }

    public boolean execute(JavaPlugin plugin, Runnable task, Runnable retired, long delayTicks) {
        clock.schedule(scheduled -> task.run(), delayTicks, 0);
        return true;
    }

    public ScheduledTask run(JavaPlugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return clock.schedule(task, 1, 0);
    }

    public ScheduledTask runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return clock.schedule(task, delayTicks, 0);
    }
}
