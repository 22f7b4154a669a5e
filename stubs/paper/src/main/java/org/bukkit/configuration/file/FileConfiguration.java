/* Stand-in for Paper's FileConfiguration: the top-level keys of one YAML file. */
package org.bukkit.configuration.file;

import java.util.Map;

public class FileConfiguration {
  private final Map<String, Object> values;

  public FileConfiguration(Map<String, Object> values) {
    this.values = values == null ? Map.of() : values;
  }

  public String getString(String path, String def) {
    Object v = values.get(path);
    return v == null ? def : v.toString();
  }

  public int getInt(String path, int def) {
    return values.get(path) instanceof Number n ? n.intValue() : def;
  }
}
