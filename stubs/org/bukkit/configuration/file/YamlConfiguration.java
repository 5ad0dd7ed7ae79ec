// Bukkit API stand-in: reads and writes the file as YAML with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    /** An empty file gives an empty configuration; every key comes back as a string. */
    public static YamlConfiguration loadConfiguration(File file) {
        try (Reader in = Files.newBufferedReader(file.toPath())) {
            Map<?, ?> map = new Yaml().load(in);
            YamlConfiguration config = new YamlConfiguration();
            read(config, map == null ? Map.of() : map);
            return config;
        } catch (IOException e) {
            // Bukkit's loadConfiguration logs a read failure and returns an empty configuration
            // instead of throwing.
            throw new UncheckedIOException(e);
        }
    }

    private static ConfigurationSection read(ConfigurationSection section, Map<?, ?> map) {
        map.forEach((key, value) -> section.set(String.valueOf(key),
            value instanceof Map<?, ?> child ? read(new ConfigurationSection(), child) : value));
        return section;
    }

    private static Map<String, Object> write(ConfigurationSection section) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            map.put(key, value instanceof ConfigurationSection child ? write(child) : value);
        }
        return map;
    }

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // A missing parent folder makes this fail; Bukkit's save creates it first.
        Files.writeString(file.toPath(), new Yaml(options).dump(write(this)));
    }
}
