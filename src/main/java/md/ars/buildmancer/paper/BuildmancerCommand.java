package md.ars.buildmancer.paper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * {@code /bm} router. Plan generation is a blocking backend call, so each dispatch reads terrain
 * right on the main thread (cheap), fires an async HTTP request, and hops back to the main thread
 * only to send chat and hand the plan to the {@link PlanApplier}.
 *
 * <p>Subcommands: {@code /bm place <thing>} starts from a learned prefab, {@code /bm learn <file>}
 * sends a schematic to the service to study, {@code /bm edit <change>} reworks the last build, and
 * plain {@code /bm <request>} builds it.
 */
public final class BuildmancerCommand implements CommandExecutor, TabCompleter {

  /** How far ahead of the player a build is anchored (blocks). */
  private static final int SITE_AHEAD = 8;
  /** Terrain lattice radius around the site. */
  private static final int TERRAIN_RADIUS = 40;
  /**
   * Lattice spacing in blocks. With radius 40 this gives 41 × 41 = 1681 height samples.
   */
  private static final int TERRAIN_STRIDE = 2;

  /** What the player last built, so {@code /bm edit} can rework the same site. */
  private static final Map<UUID, LastBuild> LAST = new ConcurrentHashMap<>();

  /** The last build a player ran, so edits reuse its site and footprint. */
  private record LastBuild(String request, UUID world, int cx, int cz, int groundY, int[] bounds) {
  }

  private final BuildmancerPlugin plugin;

  public BuildmancerCommand(BuildmancerPlugin plugin) {
    this.plugin = plugin;
  }

  /** Drop a player's last-build memory (called on disconnect so the map can't grow unbounded). */
  public static void forget(UUID player) {
    LAST.remove(player);
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (!(sender instanceof Player player)) {
      sender.sendMessage(Component.text(
          "Run /bm as a player, in the world you want to build in.", NamedTextColor.RED));
      return true;
    }
    if (args.length == 0) {
      player.sendMessage(Component.text("Buildmancer", NamedTextColor.GREEN)
          .append(Component.text(" — /bm <what to build> · /bm place <thing> " +
              "· /bm learn < file> · /bm edit <change>", NamedTextColor.GRAY)));
      return true;
    }
    // The first word picks the subcommand, case-insensitively. The remaining args are rejoined
    // with single spaces.
    String sub = args[0].toLowerCase(Locale.ROOT);
    String rest = String.join(" ", Arrays.copyOfRange(args, 1, args.length)).trim();
    switch (sub) {
      case "place" -> {
        if (rest.isEmpty()) {
          usage(player, "/bm place <thing>");
          return true;
        }
        dispatch(player, rest, true, null);
      }
      case "learn" -> {
        if (rest.isEmpty()) {
          usage(player, "/bm learn < file>");
          return true;
        }
        learn(player, rest);
      }
      case "edit" -> {
        if (rest.isEmpty()) {
          usage(player, "/bm edit <change>");
          return true;
        }
        refine(player, rest);
      }
      // An unrecognised first word means the whole argument list is the build request, that word
      // included.
      default -> dispatch(player, String.join(" ", args).trim(), false, null);
    }
    return true;
  }

  private static void usage(Player p, String u) {
    p.sendMessage(Component.text("Usage: " + u, NamedTextColor.YELLOW));
  }

  private void dispatch(Player player, String request, boolean prefab, int[] clearFirst) {
    dispatch(player, request, prefab, clearFirst, null);
  }

  /**
   * Must be called on the main thread. clearFirst, when it has six ints, is a box {x1, y1, z1, x2,
   * y2, z2} that is filled with air before the plan. site is {cx, cz, ground} and replaces the
   * look-ahead anchor and the ground scan.
   */
  private void dispatch(Player player, String request, boolean prefab, int[] clearFirst,
      int[] site) {
    // --- Perception: must read the world on the main thread. ---
    World world = player.getWorld();
    Location eye = player.getEyeLocation();
    Vector dir = eye.getDirection();
    // site overrides the anchor — edit mode reworks the previous build in place.
    int cx = site != null ? site[0] : (int) Math.round(eye.getX() + dir.getX() * SITE_AHEAD);
    int cz = site != null ? site[1] : (int) Math.round(eye.getZ() + dir.getZ() * SITE_AHEAD);
    int ground = site != null ? site[2] : Perception.groundY(world, cx, cz);
    // Prefab placement skips terrain sampling and sends only a centre point.
    Dto.Terrain terrain = prefab ? null : Perception.terrain(world, cx, cz,
        TERRAIN_RADIUS, TERRAIN_STRIDE);

    // Captured as a string so the async task never touches the Player object.
    String uuid = player.getUniqueId().toString();
    player.sendMessage(Component.text("✦ Conjuring your build…", NamedTextColor.AQUA));

    // --- Backend call: off the main thread so the server keeps ticking. ---
    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      Dto.BuildResponse r;
      try {
        // Builds start one block above the detected ground block.
        r = prefab
            ? BackendClient.placePrefab(request, new int[]{cx, ground + 1, cz}, uuid)
            : BackendClient.build(request, cx, cz, ground + 1, terrain, uuid);
      } catch (Throwable e) {
        String msg = e.getMessage();
        Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(
            Component.text("Buildmancer couldn't reach the service ("
                + BuildmancerPlugin.backendUrl() + "): " + msg, NamedTextColor.RED)));
        return;
      }
      // --- Back on the main thread: chat and start placing. ---
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (r == null || r.error != null) {
          player.sendMessage(Component.text(
              "Buildmancer: " + (r == null ? "no response" : r.error), NamedTextColor.RED));
          return;
        }
        if (r.chat != null && !r.chat.isEmpty()) {
          player.sendMessage(Component.text(r.chat, NamedTextColor.AQUA));
        }
        if (r.plan == null || r.plan.ops == null || r.plan.ops.isEmpty()) {
          player.sendMessage(
              Component.text("Buildmancer returned no blocks to place.", NamedTextColor.YELLOW));
          return;
        }
        // Edit mode: clear the previous build's bounds with air as the plan's first op.
        if (clearFirst != null && clearFirst.length == 6) {
          Dto.Op clear = new Dto.Op();
          clear.op = "fill";
          clear.from = new int[]{clearFirst[0], clearFirst[1], clearFirst[2]};
          clear.to = new int[]{clearFirst[3], clearFirst[4], clearFirst[5]};
          clear.block = "minecraft:air";
          List<Dto.Op> withClear = new ArrayList<>(r.plan.ops.size() + 1);
          withClear.add(clear);
          withClear.addAll(r.plan.ops);
          // Replaces the response's op list with a new list that has room for the extra op.
          r.plan.ops = withClear;
        }
        player.sendMessage(Component.text("✦ Placing your build…", NamedTextColor.GREEN));
        PlanApplier.enqueue(world, player, r.plan.ops, r.plan.tp == null ? "" : r.plan.tp);
        // Only free-form builds are remembered. A prefab placement leaves /bm edit pointing at the
        // previous build.
        if (!prefab) {
          LAST.put(player.getUniqueId(), new LastBuild(request, world.getUID(),
              cx, cz, ground, r.plan.bounds));
        }
      });
    });
  }

  /** {@code /bm edit <change>} — rework the player's last build at the same site. */
  private void refine(Player player, String change) {
    LastBuild lb = LAST.get(player.getUniqueId());
    if (lb == null) {
      player.sendMessage(Component.text("Nothing to edit yet — run ", NamedTextColor.YELLOW)
          .append(Component.text("/bm <something>", NamedTextColor.WHITE))
          .append(Component.text(" first.", NamedTextColor.YELLOW)));
      return;
    }
    // The stored coordinates only mean something in the world they came from.
    if (!player.getWorld().getUID().equals(lb.world())) {
      player.sendMessage(Component.text("That build is in another world — "
          + "go back to it to edit it.", NamedTextColor.YELLOW));
      return;
    }
    player.sendMessage(Component.text("✦ Reworking your build: " + change, NamedTextColor.AQUA));
    // The original request is resent with the change appended, at the old cx/cz and ground (the
    // old build still stands there, so a new scan would find its roof). Edits chain: "a tower",
    // then "taller", sends "a tower. taller", which becomes the stored request.
    dispatch(player, lb.request() + ". " + change, false, lb.bounds(),
        new int[]{lb.cx(), lb.cz(), lb.groundY()});
  }

  /** {@code /bm learn <file>} — sends a schematic to the service to study. */
  private void learn(Player player, String fileArg) {
    // Path resolution runs here on the main thread; all file reading happens in the async task.
    Path path = resolveSchematic(fileArg);
    if (path == null) {
      player.sendMessage(Component.text("Buildmancer: couldn't find \"" + fileArg + "\". "
          + "Put a .schem/.schematic/.litematic/.nbt in the plugin's schematics/ folder "
          + "and pass just the file name.", NamedTextColor.RED));
      return;
    }
    player.sendMessage(Component.text("✦ Studying " + path.getFileName() + "…", NamedTextColor.AQUA));

    Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
      Dto.LearnResponse resp;
      try {
        long size = Files.size(path);
        // Size is checked before reading, so an oversized file is never loaded. The message text
        // must match MAX_SCHEM_BYTES.
        if (size > MAX_SCHEM_BYTES) {
          Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(Component.text(
              "Buildmancer: that file is " + (size / 1024 / 1024)
                  + " MB — the limit is 16 MB.", NamedTextColor.RED)));
          return;
        }
        // Base64 adds a third, so a 16 MB file goes out as about 21.3 MB of text.
        String b64 = Base64.getEncoder().encodeToString(Files.readAllBytes(path));
        resp = BackendClient.learn(path.getFileName().toString(), b64);
      } catch (Throwable e) {
        Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(
            Component.text("Buildmancer couldn't learn that — " + e.getMessage(),
                NamedTextColor.RED)));
        return;
      }
      Bukkit.getScheduler().runTask(plugin, () -> {
        if (resp == null || resp.error != null) {
          player.sendMessage(Component.text(
              "Buildmancer: learning failed — " + (resp == null ? "no response" : resp.error),
              NamedTextColor.RED));
          return;
        }
        // If no styles come back, the service is taken to have stored the file as a prefab.
        String what = (resp.learned_styles != null && !resp.learned_styles.isEmpty())
            ? "style \"" + String.join("\", \"", resp.learned_styles) + "\"" : "it as a prefab";
        String tally = resp.counts != null
            ? " (" + resp.counts.styles + " styles, " + resp.counts.prefabs + " prefabs now)" : "";
        player.sendMessage(
            Component.text("✦ Learned " + what + tally + ".", NamedTextColor.GREEN));
      });
    });
  }

  /** Largest schematic file {@code /bm learn} will send. */
  static final long MAX_SCHEM_BYTES = 16L * 1024 * 1024;

  private static final Pattern SCHEM_EXT =
      Pattern.compile("(?i).*\\.(schem|schematic|litematic|nbt)$");

  /**
   * Resolve a /bm learn argument to a real schematic file INSIDE the plugin's
   * schematics/ folder. Absolute paths and traversal are not accepted — the command
   * never becomes an arbitrary-file read. Extensions come from the recognized set only
   * (no double-suffix games like {@code payload.schem.json}).
   */
  private Path resolveSchematic(String arg) {
    String name = arg.trim();
    try {
      Path root = plugin.getDataFolder().toPath().resolve("schematics")
          .toAbsolutePath().normalize();
      boolean hasExt = SCHEM_EXT.matcher(name).matches();
      // A name that already has a recognised extension is tried as is. Otherwise each extension is
      // appended in turn and the first regular file wins: "house" tries house.schem, then
      // house.schematic, and so on.
      String[] exts = hasExt ? new String[]{""} : new String[]{".schem", ".schematic", ".litematic", ".nbt"};
      for (String ext : exts) {
        Path p = root.resolve(name + ext).toAbsolutePath().normalize();
        // startsWith after normalize() rejects "../" escapes and absolute names, because resolving
        // an absolute name yields that name. The regex is checked again on the final path.
        if (p.startsWith(root) && Files.isRegularFile(p)
            && SCHEM_EXT.matcher(p.toString()).matches()) {
          return p;
        }
      }
      return null; // not found in schematics/ — never resolve outside it
    } catch (Exception e) {
      // Malformed path strings are reported as not found.
      return null;
    }
  }

  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias,
      String[] args) {
    // Only the subcommand word is completed; free-text requests get no suggestions.
    if (args.length == 1) {
      List<String> out = new ArrayList<>();
      for (String s : new String[]{"place", "learn", "edit"}) {
        if (s.startsWith(args[0].toLowerCase(Locale.ROOT))) {
          out.add(s);
        }
      }
      return out;
    }
    return List.of();
  }
}
