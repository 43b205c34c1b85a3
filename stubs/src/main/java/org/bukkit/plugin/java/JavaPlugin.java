// Stand-in for the Bukkit API: what RealClock calls,
// and init, by which the stand-in server hands a plug-in its name, data folder, jar and commands.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
    private String name;
    private File configFile;
    private URLClassLoader jar;
    private Map<String, Command> commands;
    private FileConfiguration config;

    public final void init(String name, File dataFolder, URLClassLoader jar, Map<String, Command> commands) {
        this.name = name;
        this.configFile = new File(dataFolder, "config.yml");
        this.jar = jar;
        this.commands = commands;
    }

    public void onEnable() {}
    public Logger getLogger() { return Logger.getLogger(name); }
    public Command getCommand(String name) { return commands.get(name); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) try (InputStream in = jar.findResource("config.yml").openStream()) {
            configFile.getParentFile().mkdirs();
            Files.copy(in, configFile.toPath());
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void reloadConfig() {
        try (InputStream defaults = jar.findResource("config.yml").openStream();
             Reader file = configFile.exists() ? new FileReader(configFile) : Reader.nullReader()) {
            config = new FileConfiguration(new Yaml().load(file), new Yaml().load(defaults));
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public void saveConfig() {
        try { Files.writeString(configFile.toPath(), new Yaml().dumpAsMap(getConfig().values)); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
