// Stand-in for the Bukkit API: what RealClock calls, and what the stand-in server's scheduler keeps.
package org.bukkit.scheduler;

public class BukkitTask {
    public final Runnable runnable;
    public final long period; // 0: runs once
    public final boolean async;
    public long next; // the tick of the next run
    public volatile boolean cancelled;

    public BukkitTask(Runnable runnable, long next, long period, boolean async) {
        this.runnable = runnable;
        this.next = next;
        this.period = period;
        this.async = async;
    }

    public void cancel() { cancelled = true; }
}
