// Stand-in for the Bukkit API: a task waiting for its tick; a cancelled one never runs.
package org.bukkit.scheduler;

public final class BukkitTask {
    final Runnable task;
    final long runAt;
    boolean cancelled;

    BukkitTask(Runnable task, long runAt) { this.task = task; this.runAt = runAt; }

    public void cancel() { cancelled = true; }
}
