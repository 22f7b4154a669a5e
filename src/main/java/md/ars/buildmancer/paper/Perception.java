package md.ars.buildmancer.paper;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;

/** Reads the world around a build site into the backend's Terrain lattice (main-thread only). */
public final class Perception {

  private Perception() {
  }

  /**
   * Sample ground heights (see {@link #groundY}) over a square lattice of the given radius and
   * stride, centred on (cx, cz).
   */
  public static Dto.Terrain terrain(World world, int cx, int cz, int radius, int stride) {
    // If 2 × radius is not a multiple of stride, the lattice stops short of the far edge. Radius 5
    // with stride 3 gives w=4 and offsets −5, −2, 1, 4.
    int w = (radius * 2) / stride + 1;
    int[] h = new int[w * w];
    for (int j = 0; j < w; j++) {
      int z = cz - radius + j * stride;
      for (int i = 0; i < w; i++) {
        int x = cx - radius + i * stride;
        h[i + j * w] = groundY(world, x, z);
      }
    }
    return new Dto.Terrain(cx - radius, cz - radius, stride, w, h);
  }

  /**
   * Walk down from a few blocks above the heightmap to the first block that is not air, leaves,
   * logs, saplings, flowers or liquid. Falls back to the heightmap value if none is found.
   */
  public static int groundY(World world, int x, int z) {
    // Reads blocks, so it must run on the main thread.
    int start = world.getHighestBlockYAt(x, z);
    int min = world.getMinHeight();
    // Starts four above the heightmap, capped below max height. The loop stops above min height,
    // so the bottom layer is never tested.
    for (int y = Math.min(start + 4, world.getMaxHeight() - 1); y > min; y--) {
      Block b = world.getBlockAt(x, y, z);
      Material m = b.getType();
      if (!m.isAir()
          && !Tag.LEAVES.isTagged(m)
          && !Tag.LOGS.isTagged(m)
          && !Tag.SAPLINGS.isTagged(m)
          && !Tag.FLOWERS.isTagged(m)
          && !b.isLiquid()) {
        return y;
      }
    }
    // Reached when every scanned block is skipped, for example a column of only leaves and logs.
    return start;
  }
}
