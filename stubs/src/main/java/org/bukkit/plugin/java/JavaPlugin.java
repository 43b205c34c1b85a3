// Stand-in for the Bukkit API: what RealClock calls,
// and init, by which the stand-in server hands a plug-in its name, data folder, jar and commands.
package org.bukkit.plugin.java;

import java.io.*;
import java.util.Map;
import java.util.logging.Logger;

import org.bspfsystems.yamlconfiguration.file.YamlConfiguration;
import org.bukkit.command.Command;

public abstract class JavaPlugin {
    private String name;
    private File configFile;
    private Map<String, Command> commands;
    private YamlConfiguration config, defaults;

    public final void init(String name, File dataFolder, ClassLoader jar, Map<String, Command> commands) {
        this.name = name; this.commands = commands;
        configFile = new File(dataFolder, "config.yml");
        defaults = YamlConfiguration.loadConfiguration(new InputStreamReader(jar.getResourceAsStream("config.yml")));
    }

    public void onEnable() {}
    public Logger getLogger() { return Logger.getLogger(name); }
    public Command getCommand(String name) { return commands.get(name); }

    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * Saves the defaults parsed in init as newly written YAML, so the jar file's comments and
     * layout are lost, where Bukkit copies the resource file unchanged.
     */
    public void saveDefaultConfig() { if (!configFile.exists()) save(defaults); }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
        config.setDefaults(defaults);
    }

    public void saveConfig() { save(getConfig()); }

    private void save(YamlConfiguration yaml) {
        configFile.getParentFile().mkdirs();
        try { yaml.save(configFile); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
