// Stand-in for the game server (not rebuilt here): loads one plug-in, holds three worlds, runs tasks
// at 20 ticks a second, reads console commands. Run in a server folder: java -jar <stubs jar> <plug-in jar>
package standin;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class GameServer {
    public final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private volatile long currentTick;

    public GameServer() {
        for (String name : List.of("world", "world_nether", "world_the_end")) worlds.put(name, new World(name));
        Bukkit.server = this;
    }

    /** Loads the plug-in jar (or classes folder) as its plugin.yml says, and enables it. */
    public void load(File jar, File pluginsFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        YamlConfiguration description = YamlConfiguration.loadConfiguration(new InputStreamReader(loader.findResource("plugin.yml").openStream()));
        String name = description.getString("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getConstructor().newInstance();
        for (String label : description.getConfigurationSection("commands").getKeys(false)) {
            Command command = new Command();
            // Labels and aliases are registered only as written, where the real server also
            // registers each one in a form prefixed by the plug-in's name.
            commands.put(label, command);
            for (String alias : description.getStringList("commands." + label + ".aliases")) commands.put(alias, command);
        }
        plugin.init(name, new File(pluginsFolder, name), loader, commands);
        // Only onEnable is called here, where the real server calls onLoad before it and onDisable
        // when it stops.
        plugin.onEnable();
    }

    public BukkitTask schedule(BukkitTask task, long delay, long period) {
        task.next = currentTick + delay; task.period = period; tasks.add(task);
        return task;
    }

    /** One tick of the main thread: worlds with the daylight cycle move on, then due tasks run. */
    public synchronized void tick() {
        currentTick++;
        // Only time moves here, and storm and thunder stay as last set, where the real server also
        // changes the weather by itself over time.
        for (World world : worlds.values()) if (world.daylightCycle) world.fullTime++;
        tasks.removeIf(task -> task.cancelled);
        for (BukkitTask task : tasks) {
            if (task.cancelled || task.next > currentTick) continue;
            if (task.period > 0) task.next += task.period; else task.cancel();
            if (task.async) async.execute(task);
            else try { task.run(); } catch (RuntimeException e) { e.printStackTrace(); }
        }
    }

    /** Runs a command line such as "rc status" or "/rc status"; with tab set, returns its completions instead. */
    public List<String> command(CommandSender sender, String line, boolean tab) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        Command command = commands.get(words[0].toLowerCase());
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (command == null) System.out.println("Unknown command: " + words[0]);
        else if (tab) return command.tabCompleter.onTabComplete(sender, command, words[0], args);
        else command.executor.onCommand(sender, command, words[0], args);
        return List.of();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%6$s%n");
        GameServer server = new GameServer();
        server.load(new File(args[0]), new File("plugins"));
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null && !line.equals("stop"); ) {
            String[] words = line.split(" ", 2);
            try {
                synchronized (server) {
                    if (line.equals("worlds")) server.worlds.values().forEach(System.out::println);
                    else if (words[0].equals("tab")) System.out.println(server.command(new Sender(true), words[1], true));
                    else if (words[0].equals("player")) server.command(new Sender(false), words[1], false);
                    else if (!line.isBlank()) server.command(new Sender(true), line, false);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // Exits without disabling the plug-in, where the real server disables each plug-in when it
        // stops.
        System.exit(0);
    }

    /** The console, which has every permission, or a player, who has none. */
    public record Sender(boolean console, List<String> messages) implements CommandSender {
        public Sender(boolean console) { this(console, new ArrayList<>()); }

        public boolean hasPermission(String permission) { return console; }

        public void sendMessage(String message) {
            messages.add(message);
            System.out.println(message.replaceAll("\u00a7.", ""));
        }
    }
}
