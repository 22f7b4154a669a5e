/* Stand-in for Paper's JavaPlugin: what the plug-in calls, set up by the stand-in Server. */
package org.bukkit.plugin.java;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {
  private File dataFolder;
  private Map<String, PluginCommand> commands;
  private Logger logger;
  private FileConfiguration config;

  /** Called by the stand-in Server before onEnable, with what plugin.yml declares. */
  public final void init(String name, File dataFolder, Map<String, PluginCommand> commands) {
    this.dataFolder = dataFolder;
    this.commands = commands;
    this.logger = Logger.getLogger(name);
  }

  public void onEnable() {
  }

  public void onDisable() {
  }

  public File getDataFolder() {
    return dataFolder;
  }

  public Logger getLogger() {
    return logger;
  }

  public PluginCommand getCommand(String name) {
    return commands.get(name);
  }

  /** Writes the config.yml bundled in the plug-in's jar, unless the data folder has one. */
  public void saveDefaultConfig() {
    File file = new File(dataFolder, "config.yml");
    if (file.exists()) return;
    try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
      dataFolder.mkdirs();
      Files.copy(in, file.toPath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public FileConfiguration getConfig() {
    if (config == null) {
      try (FileReader in = new FileReader(new File(dataFolder, "config.yml"), UTF_8)) {
        config = new FileConfiguration(new Yaml().load(in));
      } catch (IOException e) {
        config = new FileConfiguration(null);
      }
    }
    return config;
  }
}
