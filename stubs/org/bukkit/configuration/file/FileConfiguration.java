// Stand-in for the Bukkit API: settings under dotted paths, with defaults behind them.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class FileConfiguration {
    protected Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;
    private boolean copyDefaults;

    public final class Options {
        /** With true, a save writes every default that the file lacks. */
        public Options copyDefaults(boolean value) { copyDefaults = value; return this; }
    }

    public Options options() { return new Options(); }

    public abstract void save(File file) throws IOException;

    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    /** The value at path, else its default, else null. */
    public Object get(String path) {
        Object value = root;
        // A path that names a nested level gives its Map here, where Bukkit gives a
        // ConfigurationSection.
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(key) : null;
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    /** A null value removes the entry. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> map = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(map.get(keys[i]) instanceof Map)) {
                if (value == null) return;
                map.put(keys[i], new LinkedHashMap<String, Object>());
            }
            map = (Map<String, Object>) map.get(keys[i]);
        }
        if (value == null) map.remove(keys[keys.length - 1]);
        else map.put(keys[keys.length - 1], value);
    }

    public boolean contains(String path) { return get(path) != null; }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { Object v = get(path); return v != null ? v.toString() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path) { return get(path) instanceof Number n ? n.longValue() : 0; }
    public double getDouble(String path) { return get(path) instanceof Number n ? n.doubleValue() : 0; }

    /** What a save writes: the values, and with copyDefaults also the defaults they lack. */
    protected Map<String, Object> values() { return copyDefaults && defaults != null ? merge(root, defaults.values()) : root; }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> values, Map<String, Object> defaults) {
        Map<String, Object> out = new LinkedHashMap<>(defaults);
        values.forEach((k, v) -> out.merge(k, v, (d, o) -> d instanceof Map && o instanceof Map
                ? merge((Map<String, Object>) o, (Map<String, Object>) d) : o));
        return out;
    }
}
