// Stand-in for the Bukkit API: a FileConfiguration read from and written to YAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** An empty configuration when the file is missing or empty. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (NoSuchFileException e) {
            return new YamlConfiguration();
        } catch (IOException e) {
            // Other read errors throw here, while Bukkit logs them and returns an empty
            // configuration.
            throw new IllegalStateException("Cannot load " + file, e);
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        // Malformed YAML throws here; Bukkit logs it and returns an empty configuration.
        Map<String, Object> loaded = new Yaml().load(reader);
        if (loaded != null) config.root = new LinkedHashMap<>(loaded);
        return config;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml(options).dump(values()), StandardCharsets.UTF_8);
    }
}
