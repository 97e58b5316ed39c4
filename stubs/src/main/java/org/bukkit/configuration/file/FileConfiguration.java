// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
// YAML on SnakeYAML; a dotted path walks nested sections, and setting null removes the key.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Keeps YAML as nested maps behind dotted paths. Unlike Bukkit, save does not create missing
 * parent folders. load also takes a top level that is not a map as empty, where Bukkit throws
 * InvalidConfigurationException.
 */
public class FileConfiguration {
  private Map<String, Object> root = new LinkedHashMap<>();

  @SuppressWarnings("unchecked")
  public void load(File file) throws IOException {
    try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
      Object loaded = new Yaml().load(reader);
      root = loaded instanceof Map ? (Map<String, Object>) loaded : new LinkedHashMap<>();
    }
  }

  public void save(File file) throws IOException {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    try (Writer writer = new FileWriter(file, StandardCharsets.UTF_8)) {
      new Yaml(options).dump(root, writer);
    }
  }

  public Object get(String path) {
    Object node = root;
    for (String key : path.split("\\.")) {
      if (!(node instanceof Map<?, ?> section)) return null;
      node = section.get(key);
    }
    return node;
  }

  @SuppressWarnings("unchecked")
  public void set(String path, Object value) {
    String[] keys = path.split("\\.");
    Map<String, Object> section = root;
    for (int index = 0; index < keys.length - 1; index++) {
      Object child = section.get(keys[index]);
      if (!(child instanceof Map)) {
        if (value == null) return;
        child = new LinkedHashMap<String, Object>();
        section.put(keys[index], child);
      }
      section = (Map<String, Object>) child;
    }
    if (value == null) section.remove(keys[keys.length - 1]);
    else section.put(keys[keys.length - 1], value);
  }

  public boolean contains(String path) {
    return get(path) != null;
  }

  public String getString(String path, String def) {
    Object value = get(path);
    return value != null ? value.toString() : def;
  }

  public double getDouble(String path, double def) {
    return get(path) instanceof Number number ? number.doubleValue() : def;
  }

  public long getLong(String path, long def) {
    return get(path) instanceof Number number ? number.longValue() : def;
  }

  public boolean getBoolean(String path, boolean def) {
    return get(path) instanceof Boolean value ? value : def;
  }

  public List<String> getStringList(String path) {
    List<String> values = new ArrayList<>();
    if (get(path) instanceof List<?> list) {
      for (Object value : list) values.add(String.valueOf(value));
    }
    return values;
  }
}
