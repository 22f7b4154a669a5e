/*
 * Stand-in for a Paper world: flat ground (bedrock at -64, dirt, grass on top at GROUND_Y) from
 * -64 to 320, plus the blocks written into it.
 */
package org.bukkit;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;

public class World {
  public static final int GROUND_Y = -61;

  private final UUID uid = UUID.randomUUID();
  private final Map<List<Integer>, Material> written = new HashMap<>();

  public UUID getUID() {
    return uid;
  }

  public int getMinHeight() {
    return -64;
  }

  public int getMaxHeight() {
    return 320;
  }

  public Block getBlockAt(int x, int y, int z) {
    return new Block(this, x, y, z);
  }

  /** The highest block that is not air. */
  public int getHighestBlockYAt(int x, int z) {
    int y = getMaxHeight() - 1;
    while (y > getMinHeight() && type(x, y, z).isAir()) {
      y--;
    }
    return y;
  }

  public Material type(int x, int y, int z) {
    Material m = written.get(List.of(x, y, z));
    if (m != null) return m;
    if (y > GROUND_Y || y < getMinHeight()) return Material.AIR;
    return y == GROUND_Y ? Material.GRASS_BLOCK : y == getMinHeight() ? Material.BEDROCK : Material.DIRT;
  }

  public void set(int x, int y, int z, Material m) {
    if (y < getMinHeight() || y >= getMaxHeight()) {
      throw new IllegalArgumentException("y " + y + " is outside the world");
    }
    written.put(List.of(x, y, z), m);
  }
}
