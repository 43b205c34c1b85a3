// Stand-in for the Bukkit API: what RealClock calls, and what the stand-in server's scheduler keeps.
package org.bukkit.scheduler;

public abstract class BukkitTask implements Runnable {
    public long next, period; // the tick of the next run; ticks between runs, 0 to run once
    public boolean async;
    public volatile boolean cancelled;

    public void cancel() { cancelled = true; }
}
