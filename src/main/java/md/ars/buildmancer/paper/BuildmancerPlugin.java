/*
 * Boots the plugin and wires its parts together. It stores itself as the static instance, writes
 * the default config, loads settings and hooks /bm to BuildmancerCommand. It also clears a
 * player's last-build memory on quit and runs PlanApplier.tick every tick. The static accessors
 * let other classes read settings without a plugin reference, and they return built-in defaults
 * while no instance is enabled.
 */
package md.ars.buildmancer.paper;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class BuildmancerPlugin extends JavaPlugin {

  /** Built-in service token, used when the config sets none. */
  private static final String INTERNAL_TOKEN = "YOUR_SERVICE_TOKEN";

  private static BuildmancerPlugin instance;

  private String backendUrl = "https://buildmancer-service.example";
  private String token = "";
  private int blocksPerTick = 6000;

  @Override
  public void onEnable() {
    instance = this;
    saveDefaultConfig();
    reloadSettings();

    PluginCommand cmd = getCommand("bm");
    if (cmd == null) {
      getLogger().severe("Command /bm is missing from plugin.yml — Buildmancer will not work.");
    } else {
      BuildmancerCommand handler = new BuildmancerCommand(this);
      cmd.setExecutor(handler);
      cmd.setTabCompleter(handler);
    }

    Bukkit.getPluginManager().registerEvents(new Listener() {
      @EventHandler
      public void onQuit(PlayerQuitEvent e) {
        BuildmancerCommand.forget(e.getPlayer().getUniqueId());
      }
    }, this);

    // Drive the placement state machine every tick.
    Bukkit.getScheduler().runTaskTimer(this, PlanApplier::tick, 1L, 1L);
    getLogger().info("Buildmancer ready — service " + backendUrl
        + " (blocks/tick " + blocksPerTick + ")");
  }

  @Override
  public void onDisable() {
    // Scheduled tasks, including the tick timer, are cancelled before PlanApplier is shut down, so
    // tick is not run again afterwards.
    Bukkit.getScheduler().cancelTasks(this);
    PlanApplier.shutdown();
    instance = null;
  }

  private void reloadSettings() {
    backendUrl = getConfig().getString("backend_url", backendUrl).trim();
    // Only one trailing slash is removed, so BackendClient can append paths that start with "/"
    // without doubling it.
    if (backendUrl.endsWith("/")) {
      backendUrl = backendUrl.substring(0, backendUrl.length() - 1);
    }
    // A missing or blank token key leaves this empty, which token() treats as a signal to use the
    // built-in token.
    token = getConfig().getString("token", "").trim();
    // Clamped to 256..60000, so a configured 100 becomes 256 and 100000 becomes 60000.
    blocksPerTick = Math.max(256, Math.min(60000,
        getConfig().getInt("blocks_per_tick", blocksPerTick)));
  }

  public static String backendUrl() {
    return instance == null ? "https://buildmancer-service.example" : instance.backendUrl;
  }

  /** The token to present to the service — config override, else the built-in default. */
  public static String token() {
    if (instance == null) return INTERNAL_TOKEN;
    return instance.token.isEmpty() ? INTERNAL_TOKEN : instance.token;
  }

  public static int blocksPerTick() {
    return instance == null ? 6000 : instance.blocksPerTick;
  }
}
