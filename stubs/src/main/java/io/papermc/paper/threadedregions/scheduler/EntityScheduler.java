// Stand-in for the Paper server API: a player's scheduler. Its tasks run on the stand-in's one tick clock while the
// player is online. It is retired when the player leaves: a task due after that runs its retired callback instead,
// if it has one, and no new task is taken.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

public final class EntityScheduler {
    private final GlobalRegionScheduler clock;
    private boolean isRetired;

    public EntityScheduler(GlobalRegionScheduler clock) {
        this.clock = clock;
    }

    public void retire() {
        isRetired = true;
    }

    public boolean execute(JavaPlugin plugin, Runnable task, Runnable retired, long delayTicks) {
        return schedule(scheduled -> task.run(), retired, delayTicks) != null;
    }

    public ScheduledTask run(JavaPlugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return schedule(task, retired, 1);
    }

    public ScheduledTask runDelayed(JavaPlugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        return schedule(task, retired, delayTicks);
    }

    private ScheduledTask schedule(Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        if (isRetired) return null;
        return clock.schedule(scheduled -> {
            if (!isRetired) task.accept(scheduled);
            else if (retired != null) retired.run();
        }, delayTicks, 0);
    }
}
