package md.ars.buildmancer.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** The rules and error paths that the jobs rest on. */
class RulesTest extends StandinTest {

  @Test
  void settingsDropOneTrailingSlashAndClampTheBudget() throws Exception {
    // The surrounding spaces are trimmed and only one of the two trailing slashes is dropped; the
    // budget of 100 is raised to the floor of 256.
    enable("backend_url: ' http://localhost:1// '\nblocks_per_tick: 100\n");
    assertEquals("http://localhost:1/", BuildmancerPlugin.backendUrl());
    assertEquals(256, BuildmancerPlugin.blocksPerTick());
    server.disable();
    // A freshly enabled server reads the new file from scratch, and 100000 is lowered to the
    // ceiling of 60000.
    enable("blocks_per_tick: 100000\n");
    assertEquals(60000, BuildmancerPlugin.blocksPerTick());
  }

  @Test
  void groundScanSkipsPlantsAndLiquidsAndTheLatticeIsRowMajor() {
    World world = new World();
    int g = World.GROUND_Y;
    // Water, a log, leaves, a flower and a sapling stacked on the grass are all skipped, so the
    // ground stays at the grass layer until a stone block is put on top of them.
    world.set(0, g + 1, 0, Material.WATER);
    world.set(0, g + 2, 0, Material.OAK_LOG);
    world.set(0, g + 3, 0, Material.OAK_LEAVES);
    world.set(0, g + 4, 0, Material.POPPY);
    world.set(0, g + 5, 0, Material.OAK_SAPLING);
    assertEquals(g, Perception.groundY(world, 0, 0));
    world.set(0, g + 6, 0, Material.STONE);
    assertEquals(g + 6, Perception.groundY(world, 0, 0));

    // Radius 5, stride 3 around (100, 0): w = 4, offsets -5, -2, 1, 4; (i=1, j=2) is (98, 1).
    world.set(98, g + 3, 1, Material.STONE);
    Dto.Terrain t = Perception.terrain(world, 100, 0, 5, 3);
    assertEquals(4, t.w);
    // The lattice starts at x0 = 100 - 5 = 95.
    assertEquals(95, t.x0);
    // Heights are row-major with width w, at index i + j * w, so (i=1, j=2) is index 1 + 2 * 4 = 9
    // and holds the stone at g + 3.
    assertEquals(g + 3, t.heights[1 + 2 * 4]);
    // The transposed cell (i=2, j=1) is column (101, -2), which keeps the plain ground height g.
    assertEquals(g, t.heights[2 + 1 * 4]);
  }

  @Test
  void badOpsAreDroppedOrCountedAsFailed() throws Exception {
    enable(null);
    // Only the first op is fully valid. The others use an unknown block or op, a bad replace
    // filter, heights past the world's 320, a two-number position, an oversized fill, or no block
    // at all, and together they must add up to 3 placed and 6 failed.
    PlanApplier.enqueue(server.world, server.player, ops("["
        + "{op:'set', at:[0,-60,0], block:'minecraft:stone'},"
        + "{op:'set', at:[1,-60,0], block:'minecraft:unobtainium'},"
        + "{op:'teleport', at:[2,-60,0], block:'minecraft:stone'},"
        + "{op:'fill', from:[3,-60,0], to:[3,-60,0], block:'minecraft:stone', replace:'nope'},"
        + "{op:'fill', from:[4,318,0], to:[4,322,0], block:'minecraft:stone'},"
        + "{op:'fill', from:[5,-60], to:[5,-60,0], block:'minecraft:stone'},"
        + "{op:'fill', from:[6,-60,0], to:[206,39,99], block:'minecraft:stone'},"
        + "{op:'fill', from:[7,400,0], to:[7,401,0], block:'minecraft:stone'},"
        + "{op:'set', at:[8,-60,0]}]"), "");
    await("✦ Done — 3 blocks placed (6 ops failed).");
    assertEquals(3, count(Material.STONE, 0, -60, 0, 8, 320, 0));
    // The oversized fill spans 201 × 100 × 100 = 2,010,000 cells and places none of them, not even
    // its first corner.
    assertEquals(Material.AIR, server.world.type(6, -60, 0));

    // Setting air succeeds and places zero blocks; a plan whose only op fails gets the separate
    // "Placed nothing" reply instead.
    PlanApplier.enqueue(server.world, server.player,
        ops("[{op:'set', at:[0,-60,0], block:'minecraft:air'}]"), "");
    await("✦ Done — 0 blocks placed.");
    PlanApplier.enqueue(server.world, server.player,
        ops("[{op:'set', at:[0,-60,0], block:'minecraft:unobtainium'}]"), "");
    await("✦ Placed nothing — is the build area loaded?");
  }

  @Test
  void replaceOnlyOverwritesTheNamedBlock() throws Exception {
    enable(null);
    // The box covers y -62 to -60 at x 0 and 1, but only the grass layer at -61 matches the
    // replace filter, so the dirt below and the air above stay and 2 blocks are placed.
    PlanApplier.enqueue(server.world, server.player, ops("[{op:'fill', from:[0,-62,0],"
        + " to:[1,-60,0], block:'minecraft:stone', replace:'minecraft:grass_block'}]"), "");
    await("✦ Done — 2 blocks placed.");
    assertEquals(2, count(Material.STONE, 0, -61, 0, 1, -61, 0));
    assertEquals(2, count(Material.DIRT, 0, -62, 0, 1, -62, 0));
    assertEquals(2, count(Material.AIR, 0, -60, 0, 1, -60, 0));
  }

  @Test
  void theBudgetSpreadsAPlanOverTicks() throws Exception {
    // The budget of 100 is clamped to 256, so the 30 × 10 = 300-block fill needs two ticks: 256
    // blocks on the first with no message yet, and the other 44 later.
    enable("blocks_per_tick: 100\n");
    PlanApplier.enqueue(server.world, server.player,
        ops("[{op:'fill', from:[0,-60,0], to:[29,-51,0], block:'minecraft:stone'}]"), "");
    server.tick();
    assertEquals(256, count(Material.STONE, 0, -60, 0, 29, -51, 0));
    assertEquals(List.of(), server.player.messages);
    await("✦ Done — 300 blocks placed.");
  }

  @Test
  void serviceErrorsReachThePlayer() throws Exception {
    String url = serviceUrl("right");
    enable("backend_url: " + url + "\ntoken: wrong\n");
    say("/bm a tower", "Buildmancer couldn't reach the service (" + url
        + "): the service rejected the request token (HTTP 401)");
    // With the service stopped, the same command cannot connect; only the prefix is checked, since
    // the rest of the text comes from the connection error.
    service.stop(0);
    say("/bm a tower", "Buildmancer couldn't reach the service (" + url + "): ");
    server.disable();

    // A service with no token lets every request in, so the next two replies come from the
    // service's own answers: no matching prefab, then no blocks.
    enableWithService();
    say("/bm place a castle", "Buildmancer: no learned prefab matches \"a castle\"");
    say("/bm a 0 tower", "Buildmancer returned no blocks to place.");
  }

  @Test
  void learnReadsOnlySchematicsInsideItsFolder() throws Exception {
    enableWithService();
    Path hut = Path.of(getClass().getResource("/hut.schem").toURI());
    Path schematics = Files.createDirectories(dir.resolve("plugins/Buildmancer/schematics"));
    // hut.schem is copied next to the schematics folder, not into it, so names that climb out with
    // .. or give an absolute path must not reach it.
    Files.copy(hut, dir.resolve("plugins/Buildmancer/hut.schem"));
    for (String name : List.of("nothing", "../hut.schem", "../hut", hut.toString())) {
      say("/bm learn " + name, "Buildmancer: couldn't find \"" + name + "\".");
    }
    // This file has the .schem extension but no schematic data, so it is found and then rejected
    // by its content.
    Files.writeString(schematics.resolve("notes.schem"), "not a schematic");
    say("/bm learn notes", "Buildmancer: learning failed — notes.schem is not a schematic");
    // The file is sized to 17 × 1024 × 1024 bytes without writing them; learn must refuse it by
    // size, which also shows that the name big finds big.nbt.
    try (RandomAccessFile big = new RandomAccessFile(schematics.resolve("big.nbt").toFile(), "rw")) {
      big.setLength(17L * 1024 * 1024);
    }
    say("/bm learn big", "Buildmancer: that file is 17 MB — the limit is 16 MB.");
  }
}
