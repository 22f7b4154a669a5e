/*
 * Stand-in for a Paper server, not the real one: one flat World, one Player and a main thread that
 * ticks 20 times a second. Started in a server folder, it enables each jar in plugins/ by its
 * plugin.yml. Each stdin line is typed: "/..." by the player (ending in a tab, it prints the
 * completions), "quit" makes the player leave and join again, "stop" stops the server, and any
 * other line is a console command. Tests drive it the same way in-process.
 */
package org.bukkit;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {
  public final World world = new World();
  public final Player player = new Player(world);
  final BukkitScheduler scheduler = new BukkitScheduler();
  final PluginManager pluginManager = new PluginManager();
  private final CommandSender console = new CommandSender() { };
  private final File folder;
  private final List<JavaPlugin> plugins = new ArrayList<>();
  private final Map<String, PluginCommand> commands = new HashMap<>();
  private volatile boolean running = true;

  public Server(File folder) {
    this.folder = folder;
    Bukkit.setServer(this);
  }

  /** Enables the plug-in whose plugin.yml the loader holds. */
  @SuppressWarnings("unchecked")
  public void enable(ClassLoader loader) throws Exception {
    Map<String, Object> yml;
    try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
      yml = new Yaml().load(in);
    }
    String name = (String) yml.get("name");
    Map<String, PluginCommand> declared = new HashMap<>();
    ((Map<String, Object>) yml.getOrDefault("commands", Map.of()))
        .keySet().forEach(c -> declared.put(c, new PluginCommand()));
    JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main"))
        .getDeclaredConstructor().newInstance();
    plugin.init(name, new File(folder, "plugins/" + name), declared);
    commands.putAll(declared);
    plugins.add(plugin);
    plugin.onEnable();
  }

  public void disable() {
    plugins.forEach(JavaPlugin::onDisable);
    plugins.clear();
    commands.clear();
  }

  public void tick() {
    scheduler.tick();
  }

  /** Handles one line as if typed at the server's console; returns completions asked for. */
  public List<String> type(String line) {
    boolean byPlayer = line.startsWith("/");
    String[] words = (byPlayer ? line.substring(1) : line).replace("\t", "").split(" ", -1);
    String[] args = Arrays.copyOfRange(words, 1, words.length);
    PluginCommand cmd = commands.get(words[0]);
    CommandSender sender = byPlayer ? player : console;
    if (line.equals("stop")) {
      running = false;
    } else if (line.equals("quit")) {
      pluginManager.callEvent(new PlayerQuitEvent(player));
      System.out.println("The player left and joined again.");
    } else if (cmd == null) {
      sender.sendMessage(Component.text("Unknown command: " + words[0]));
    } else if (byPlayer && line.endsWith("\t")) {
      List<String> completions = cmd.tabComplete(sender, words[0], args);
      System.out.println(String.join(" ", completions));
      return completions;
    } else {
      cmd.execute(sender, words[0], args);
    }
    return List.of();
  }

  public static void main(String[] args) throws Exception {
    System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
    Server server = new Server(new File("."));
    File[] jars = new File("plugins").listFiles((dir, n) -> n.endsWith(".jar"));
    for (File jar : jars == null ? new File[0] : jars) {
      server.enable(new URLClassLoader(new URL[]{jar.toURI().toURL()}, Server.class.getClassLoader()));
    }
    Thread stdin = new Thread(() -> {
      Scanner in = new Scanner(System.in, UTF_8);
      String line = "";
      while (!line.equals("stop")) {
        line = in.hasNextLine() ? in.nextLine() : "stop";
        String typed = line;
        server.scheduler.runTask(null, () -> server.type(typed));
      }
    });
    stdin.setDaemon(true);
    stdin.start();
    while (server.running) {
      server.tick();
      Thread.sleep(50);
    }
    server.disable();
    Bukkit.getLogger().info("Server stopped.");
  }
}
