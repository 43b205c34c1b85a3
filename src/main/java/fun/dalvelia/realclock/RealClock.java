/*
 * Pins the time of day in the configured worlds to a real-world clock at a fixed GMT offset, and
 * copies the weather from an HTTP weather API into those worlds. onEnable loads the config,
 * registers the command handler and starts two timers: a main-thread time sync that runs every
 * second, and an asynchronous weather fetch. The fetch records its outcome in status fields and
 * then schedules applyWeather back on the main thread. The commands flip the two flags, save them
 * to the config, and restart or cancel the weather task; the status command reads the fields the
 * fetch wrote.
 */
package fun.dalvelia.realclock;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;

public class RealClock extends JavaPlugin implements CommandExecutor, TabCompleter {

    /**
     * Both timers keep running when these are false and just skip their work, so a toggle takes
     * effect on the next tick without rescheduling.
     */
    private boolean isTimeRunning;
    private boolean isWeatherRunning;
    private String prefix;
    private BukkitTask weatherTask;

    // Variabel Statistik
    private String lastWeatherDesc = "Belum ada data";
    /**
     * Written by the asynchronous weather task and read by the status subcommand on the main
     * thread.
     */
    private String lastApiStatus = "Menunggu...";
    /**
     * Zero means no fetch has succeeded yet, and the status output then hides the last-update
     * line.
     */
    private long lastUpdateTimestamp = 0;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        loadSettings();

        // The command may be missing from the plugin descriptor, in which case getCommand returns
        // null and no handler is attached.
        if (getCommand("realclock") != null) {
            getCommand("realclock").setExecutor(this);
            getCommand("realclock").setTabCompleter(this);
        }

        // No initial delay and a 20-tick period, so the sync runs about once per second for the
        // plugin's whole lifetime.
        new BukkitRunnable() {
            @Override
            public void run() {
                if (isTimeRunning) syncTime();
            }
        }.runTaskTimer(this, 0L, 20L);

        startWeatherTask();

        getLogger().info("RealClock v1.1.0 Aktif!");
    }

    /**
     * Must run before any message is sent, since prefix is built here; reload calls it again after
     * reloadConfig.
     */
    private void loadSettings() {
        prefix = color(getConfig().getString("messages.prefix", "&8[&bRealClock&8] "));
        isTimeRunning = getConfig().getBoolean("settings.enabled", true);
        isWeatherRunning = getConfig().getBoolean("settings.weather-enabled", true);
    }

    private void startWeatherTask() {
        // Cancelling the previous timer first keeps reload and weather start from stacking
        // duplicate fetch loops.
        if (weatherTask != null) { weatherTask.cancel(); weatherTask = null; }
        if (isWeatherRunning) {
            // The interval is read only when the task is scheduled, so a changed value needs
            // reload or start to apply.
            long minutes = getConfig().getLong("weather-api.update-interval", 60);
            // Minutes become ticks at 1200 per minute (20 ticks times 60 seconds), so 60 gives a
            // 72000-tick period; the first fetch waits 100 ticks, about five seconds.
            weatherTask = new BukkitRunnable() {
                @Override
                public void run() {
                    if (isWeatherRunning) updateWeatherFromAPI();
                }
            }.runTaskTimerAsynchronously(this, 100L, minutes * 1200L);
        }
    }

    private void syncTime() {
        int offsetHours = getConfig().getInt("settings.gmt-offset", 8);
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.ofHours(offsetHours));
        // Game tick 0 is 06:00, so the hour is shifted by 18 modulo 24; each hour is 1000 ticks,
        // each minute about 16.66 and each second about 0.27. For example, 14:30:00 gives (32 %
        // 24) * 1000 + 499 = 8499, and midnight gives 18000.
        long timeOfDay = ((now.getHour() + 18) % 24) * 1000L + (long)(now.getMinute() * 16.66) + (long)(now.getSecond() * 0.27);

        for (String worldName : getConfig().getStringList("settings.synced-worlds")) {
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                // Set on every sync so the vanilla cycle cannot move the clock between the
                // one-second updates.
                world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
                // Keeps the elapsed day count and replaces only the time within the day; a full
                // time of 50000 gives 2 days, so the new value is 48000 plus timeOfDay.
                long days = world.getFullTime() / 24000L;
                world.setFullTime((days * 24000L) + timeOfDay);
            }
        }
    }

    private void updateWeatherFromAPI() {
        String apiKey = getConfig().getString("weather-api.api-key");
        String city = getConfig().getString("weather-api.city");
        // The null test comes first so that contains and isEmpty are never called on null; the
        // placeholder text counts as not configured.
        if (apiKey == null || apiKey.contains("PASTE_API_KEY") || apiKey.isEmpty()) {
            this.lastApiStatus = "API Key belum diatur";
            return;
        }
        try {
            String encodedCity = city != null ? URLEncoder.encode(city, StandardCharsets.UTF_8) : null;
            String encodedKey = URLEncoder.encode(apiKey, StandardCharsets.UTF_8);
            // The base URL can be set in the config and defaults to OpenWeatherMap; the city and
            // key are passed as the q and appid query parameters.
            URL url = new URL(getConfig().getString("weather-api.url", "https://api.openweathermap.org/data/2.5/weather") + "?q=" + encodedCity + "&appid=" + encodedKey);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            int code = conn.getResponseCode();
            // Any response code other than 200 is only recorded in the status, and the world
            // weather stays as it was.
            if (code == 200) {
                InputStreamReader reader = new InputStreamReader(conn.getInputStream());
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                // Only the first entry of the weather array is used: main chooses the world
                // weather and description is shown by the status subcommand.
                String main = json.get("weather").getAsJsonArray().get(0).getAsJsonObject().get("main").getAsString();
                String desc = json.get("weather").getAsJsonArray().get(0).getAsJsonObject().get("description").getAsString();

                this.lastWeatherDesc = desc;
                this.lastApiStatus = "Berhasil (200 OK)";
                // The timestamp is updated only on success, so the status subcommand shows when
                // the last good fetch happened.
                this.lastUpdateTimestamp = System.currentTimeMillis();

                // World state has to be changed on the main server thread, so the parsed values
                // are captured and handed over with runTask.
                new BukkitRunnable() { public void run() { applyWeather(main, desc); } }.runTask(this);
            } else {
                this.lastApiStatus = "Error (" + code + ")";
            }
            conn.disconnect();
        } catch (Exception e) { this.lastApiStatus = "Koneksi Gagal"; }
    }

    private void applyWeather(String main, String desc) {
        // Rain and Drizzle give a storm without thunder, Thunderstorm gives storm plus thunder,
        // and any other category, such as Clear or Snow, clears both.
        boolean isRain = main.equalsIgnoreCase("Rain") || main.equalsIgnoreCase("Drizzle");
        boolean isThunder = main.equalsIgnoreCase("Thunderstorm");
        for (String worldName : getConfig().getStringList("settings.synced-worlds")) {
            World world = Bukkit.getWorld(worldName);
            if (world != null) {
                world.setStorm(isRain || isThunder);
                world.setThundering(isThunder);
            }
        }
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String[] args) {
        // The permission check covers every subcommand, the help text included.
        if (!sender.hasPermission("realclock.admin")) {
            sender.sendMessage(prefix + color(getConfig().getString("messages.no-permission")));
            return true;
        }

        if (args.length > 0) {
            String sub = args[0].toLowerCase();

            if (sub.equals("status")) {
                sender.sendMessage(ChatColor.AQUA + "=== RealClock System Status ===");
                sender.sendMessage(ChatColor.GRAY + "Waktu: " + (isTimeRunning ? ChatColor.GREEN + "AKTIF" : ChatColor.RED + "NONAKTIF"));
                sender.sendMessage(ChatColor.GRAY + "Cuaca: " + (isWeatherRunning ? ChatColor.GREEN + "AKTIF" : ChatColor.RED + "NONAKTIF"));
                sender.sendMessage(ChatColor.GRAY + "API Status: " + ChatColor.YELLOW + lastApiStatus);
                sender.sendMessage(ChatColor.GRAY + "Cuaca Terakhir: " + ChatColor.WHITE + lastWeatherDesc);
                if (lastUpdateTimestamp > 0) {
                    DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss");
                    OffsetDateTime lastUpdate = OffsetDateTime.ofInstant(Instant.ofEpochMilli(lastUpdateTimestamp), ZoneId.systemDefault());
                    sender.sendMessage(ChatColor.GRAY + "Update Terakhir: " + ChatColor.WHITE + lastUpdate.format(dtf));
                }
                return true;
            }

            // Without a second argument this falls through to the help text; any second argument
            // other than start or stop returns with no reply.
            if (sub.equals("time") && args.length > 1) {
                if (args[1].equalsIgnoreCase("start")) {
                    isTimeRunning = true;
                    updateConfigStatus("settings.enabled", true);
                    sender.sendMessage(prefix + color(getConfig().getString("messages.status-on")));
                } else if (args[1].equalsIgnoreCase("stop")) {
                    isTimeRunning = false;
                    // Only stop hands the daylight cycle back to the game; start needs no matching
                    // step because syncTime turns the cycle off on its next run.
                    resetDaylightCycle();
                    updateConfigStatus("settings.enabled", false);
                    sender.sendMessage(prefix + color(getConfig().getString("messages.status-off")));
                }
                return true;
            }

            if (sub.equals("weather") && args.length > 1) {
                if (args[1].equalsIgnoreCase("start")) {
                    isWeatherRunning = true;
                    updateConfigStatus("settings.weather-enabled", true);
                    startWeatherTask();
                    sender.sendMessage(prefix + color(getConfig().getString("messages.weather-on")));
                } else if (args[1].equalsIgnoreCase("stop")) {
                    isWeatherRunning = false;
                    updateConfigStatus("settings.weather-enabled", false);
                    // The task reference is kept after cancelling; the next startWeatherTask
                    // cancels it again and replaces it. The current world weather is left as it
                    // is.
                    if (weatherTask != null) weatherTask.cancel();
                    sender.sendMessage(prefix + color(getConfig().getString("messages.weather-off")));
                }
                return true;
            }

            if (sub.equals("clock")) {
                int offset = getConfig().getInt("settings.gmt-offset", 8);
                String time = OffsetDateTime.now(ZoneOffset.ofHours(offset)).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
                sender.sendMessage(prefix + color(getConfig().getString("messages.time-msg").replace("%offset%", "+" + offset).replace("%time%", time)));
                return true;
            }

            if (sub.equals("reload")) {
                // The order matters: the file is reread, then the flags are refreshed, then the
                // weather timer restarts with the new interval and flag.
                reloadConfig(); loadSettings(); startWeatherTask();
                sender.sendMessage(prefix + color(getConfig().getString("messages.reload")));
                return true;
            }
        }

        // Reached with no arguments, with an unknown subcommand, or with time or weather given no
        // second argument.
        sender.sendMessage(ChatColor.AQUA + "=== RealClock Commands ===");
        sender.sendMessage(ChatColor.YELLOW + "/rc status " + ChatColor.GRAY + "- Cek kesehatan sistem");
        sender.sendMessage(ChatColor.YELLOW + "/rc clock " + ChatColor.GRAY + "- Cek jam asli");
        sender.sendMessage(ChatColor.YELLOW + "/rc time <start|stop>");
        sender.sendMessage(ChatColor.YELLOW + "/rc weather <start|stop>");
        sender.sendMessage(ChatColor.YELLOW + "/rc reload");
        return true;
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String alias, String[] args) {
        // The typed text is lowercased before the prefix match, so suggestions ignore case.
        if (args.length == 1) return Arrays.asList("status", "time", "weather", "clock", "reload").stream().filter(s -> s.startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        if (args.length == 2 && (args[0].equalsIgnoreCase("time") || args[0].equalsIgnoreCase("weather"))) return Arrays.asList("start", "stop").stream().filter(s -> s.startsWith(args[1].toLowerCase())).collect(Collectors.toList());
        // An empty list offers no suggestions at all, unlike null, which lets Bukkit fall back to
        // player names.
        return new ArrayList<>();
    }

    /**
     * Saves straight to disk so the toggle survives a restart, because onEnable reads these same
     * keys back.
     */
    private void updateConfigStatus(String path, boolean val) { getConfig().set(path, val); saveConfig(); }
    private void resetDaylightCycle() {
        for (String worldName : getConfig().getStringList("settings.synced-worlds")) {
            World world = Bukkit.getWorld(worldName);
            if (world != null) world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, true);
        }
    }
    /**
     * A missing message key becomes an empty string, so only the prefix is shown; codes written
     * with & are turned into chat colours.
     */
    private String color(String msg) { return ChatColor.translateAlternateColorCodes('&', msg != null ? msg : ""); }
}
