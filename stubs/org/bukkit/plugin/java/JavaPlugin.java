// Stand-in for the Bukkit API: the plugin's base, given its name, data folder and commands by the server that loads it.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    private File dataFolder;
    private Map<String, Command> commands;
    private Logger logger;
    private FileConfiguration config;

    public final void init(File dataFolder, Map<String, Command> commands, Logger logger) {
        this.dataFolder = dataFolder; this.commands = commands; this.logger = logger;
    }

    public void onEnable() {}
    public void onDisable() {}

    /** config.yml of the data folder, with the config.yml in the plugin's jar as its defaults. */
    public FileConfiguration getConfig() {
        if (config != null) return config;
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (in != null) config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Cannot read the bundled config.yml", e);
        }
        return config;
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Cannot save config.yml", e);
        }
    }

    /**
     * The name is looked up exactly as given; Bukkit lowercases it and also tries it with the
     * plugin's name as prefix.
     */
    public Command getCommand(String name) { return commands.get(name); }
    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }
}
