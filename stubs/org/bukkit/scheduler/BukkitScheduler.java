// Stand-in for the Bukkit API: runs delayed tasks as the server's ticks pass, 20 a second.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        BukkitTask t = new BukkitTask(task, tick + Math.max(1, delay));
        tasks.add(t);
        return t;
    }

    /** Passes ticks one by one, running each task that falls due, in the order it was scheduled. */
    public void tick(long ticks) {
        for (long end = tick + ticks; tick < end; ) {
            tick++;
            for (BukkitTask t : new ArrayList<>(tasks)) {
                if (t.runAt > tick) continue;
                tasks.remove(t);
                if (!t.cancelled) t.task.run();
            }
        }
    }
}
