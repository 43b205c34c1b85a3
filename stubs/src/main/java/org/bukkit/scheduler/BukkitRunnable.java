// Stand-in for the Bukkit API: what RealClock calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTask(JavaPlugin plugin) { return Bukkit.server.schedule(this, 0, 0, false); }
    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) { return Bukkit.server.schedule(this, delay, period, false); }
    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) { return Bukkit.server.schedule(this, delay, period, true); }
}
