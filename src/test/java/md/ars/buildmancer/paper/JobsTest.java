package md.ars.buildmancer.paper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** One test for each job in JOBS.md, typed as the player types it. */
class JobsTest extends StandinTest {

  @Test
  void startWritesTheConfigAndStopDropsQueuedPlacements() throws Exception {
    List<String> log = new ArrayList<>();
    // Collects every record logged under the Buildmancer logger, so that the start-up line can be
    // compared exactly; any other record logged by then would make the list comparison fail.
    Logger.getLogger("Buildmancer").addHandler(new Handler() {
      @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
      @Override public void flush() { }
      @Override public void close() { }
    });
    // A null config writes no file, so the config.yml read back here is the one the plug-in puts
    // in place itself, with its default budget of 6000.
    enable(null);
    assertTrue(Files.readString(dir.resolve("plugins/Buildmancer/config.yml")).contains("blocks_per_tick: 6000"));
    assertEquals(List.of("Buildmancer ready — service https://buildmancer-service.example (blocks/tick 6000)"), log);

    // One stone placement is queued and the server is disabled before any tick runs; neither the
    // direct PlanApplier.tick call nor the scheduler tick may place it or report it, so disabling
    // has to drop queued work.
    PlanApplier.enqueue(server.world, server.player,
        ops("[{op:'set', at:[0,-60,0], block:'minecraft:stone'}]"), "");
    server.disable();
    PlanApplier.tick();
    server.tick();
    assertEquals(Material.AIR, server.world.type(0, Y, 0));
    assertEquals(List.of(), server.player.messages);
  }

  @Test
  void helpUsageConsoleAndTabCompletion() throws Exception {
    enable(null);
    say("/bm", "Buildmancer — /bm <what to build> · /bm place <thing> · /bm learn < file> · /bm edit <change>");
    say("/bm place", "Usage: /bm place <thing>");
    say("/bm learn", "Usage: /bm learn < file>");
    say("/bm edit", "Usage: /bm edit <change>");
    // Completion filters by the typed prefix: "pl" leaves only place, an empty word offers all
    // three subcommands, and nothing is offered after place.
    assertEquals(List.of("place"), server.type("/bm pl\t"));
    assertEquals(List.of("place", "learn", "edit"), server.type("/bm \t"));
    assertEquals(List.of(), server.type("/bm place \t"));
    // A line without a leading slash comes from the console, which prints to stdout, so stdout is
    // swapped for a buffer and put back in finally even if type throws.
    ByteArrayOutputStream console = new ByteArrayOutputStream();
    PrintStream out = System.out;
    System.setOut(new PrintStream(console, true, UTF_8));
    try {
      server.type("bm hi");
    } finally {
      System.setOut(out);
    }
    assertEquals("Run /bm as a player, in the world you want to build in.\n", console.toString(UTF_8));
  }

  @Test
  void buildPlacesThePlanAndReportsTheCount() throws Exception {
    enableWithService();
    say("/bm a stone tower 5 9", "A 5×5×9 minecraft:stone box.");
    await("✦ Done — 250 blocks placed.  /tp 1 -60 5");
    // Walls, floor and roof of the 5×5×9 box, and the foundation layer in place of the grass.
    assertEquals(225 - 63 + 25, count(Material.STONE, CX - 2, Y - 1, CZ - 2, CX + 2, Y + 8, CZ + 2));
    assertEquals(Material.AIR, server.world.type(CX, Y + 4, CZ));
  }

  @Test
  void placeBuildsALearnedPrefabAndLeavesEditAlone() throws Exception {
    learnHut();
    // The 17 blocks are the 9 planks of the 3 × 3 floor and the 8 cobblestones that ring the
    // centre of the layer above it.
    say("/bm place a hut", "✦ Done — 17 blocks placed.");
    assertEquals(9, count(Material.OAK_PLANKS, CX - 1, Y, CZ - 1, CX + 1, Y, CZ + 1));
    assertEquals(8, count(Material.COBBLESTONE, CX - 1, Y + 1, CZ - 1, CX + 1, Y + 1, CZ + 1));
    // A prefab placed with place is not recorded as a build that edit can rework.
    say("/bm edit bigger", "Nothing to edit yet");
  }

  @Test
  void learnSendsTheSchematicAndReportsTheTally() throws Exception {
    assertEquals("✦ Learned it as a prefab (0 styles, 1 prefabs now).", learnHut());
  }

  /**
   * Copies the bundled hut.schem test resource into the schematics folder the plug-in reads,
   * learns it by its name without the extension, and returns the whole reply.
   */
  private String learnHut() throws Exception {
    enableWithService();
    Path schematics = Files.createDirectories(dir.resolve("plugins/Buildmancer/schematics"));
    Files.copy(Path.of(getClass().getResource("/hut.schem").toURI()), schematics.resolve("hut.schem"));
    return say("/bm learn hut", "✦ Learned");
  }

  @Test
  void editRebuildsInPlaceAndOnlyInTheSameWorld() throws Exception {
    enableWithService();
    say("/bm a stone tower 5 9", "✦ Done");
    say("/bm edit 12", "✦ Reworking your build: 12");
    await("A 5×5×12 minecraft:stone box.");
    await("✦ Done — 300 blocks placed.");
    // The new roof is at Y + 11, and the old roof's centre at Y + 8 now lies in the taller box's
    // hollow.
    assertEquals(Material.STONE, server.world.type(CX, Y + 11, CZ));
    assertEquals(Material.AIR, server.world.type(CX, Y + 8, CZ));
    // A new World has its own random UID, so the last build now counts as being in another world.
    server.player.world = new World();
    say("/bm edit 15", "That build is in another world — go back to it to edit it.");
  }

  @Test
  void quittingForgetsTheLastBuild() throws Exception {
    enableWithService();
    say("/bm a stone tower 5 9", "✦ Done");
    server.type("quit");
    say("/bm edit taller", "Nothing to edit yet — run /bm <something> first.");
  }
}
