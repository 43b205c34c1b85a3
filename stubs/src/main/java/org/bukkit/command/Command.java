// Stand-in for the Bukkit API: what RealClock calls; the stand-in server runs the handlers in the fields.
package org.bukkit.command;

public class Command {
    public CommandExecutor executor;
    public TabCompleter tabCompleter;

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }
}
