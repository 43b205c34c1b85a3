// Stand-in for the Bukkit API: what RealClock calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Here a period of 0 runs the task once, where Bukkit's scheduler repeats such a timer every tick.
 * Scheduling one runnable twice is also allowed here, where Bukkit throws.
 */
public abstract class BukkitRunnable extends BukkitTask {
    public BukkitTask runTask(JavaPlugin plugin) { return runTaskTimer(plugin, 0, 0); }
    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) { return Bukkit.server.schedule(this, delay, period); }
    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) { async = true; return runTaskTimer(plugin, delay, period); }
}
