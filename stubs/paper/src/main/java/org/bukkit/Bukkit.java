/* Stand-in for Paper's Bukkit facade: only what the plug-in calls, backed by the stand-in Server. */
package org.bukkit;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
  private static Server server;

  private Bukkit() {
  }

  static void setServer(Server s) {
    server = s;
  }

  public static PluginManager getPluginManager() {
    return server.pluginManager;
  }

  public static BukkitScheduler getScheduler() {
    return server.scheduler;
  }

  public static Logger getLogger() {
    return Logger.getLogger("Server");
  }

  /** Reads "minecraft:id[states]"; an id that Material lacks throws IllegalArgumentException. */
  public static BlockData createBlockData(String data) {
    String id = data.replaceFirst("\\[.*", "").replaceFirst("^minecraft:", "");
    Material m = Material.valueOf(id.toUpperCase(Locale.ROOT));
    return () -> m;
  }
}
