/* Stand-in for Paper's Block: one position in a stand-in World. */
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public record Block(World world, int x, int y, int z) {
  public Material getType() {
    return world.type(x, y, z);
  }

  public boolean isLiquid() {
    return getType() == Material.WATER || getType() == Material.LAVA;
  }

  /** Throws outside the world's heights; the stand-in has no physics to apply. */
  public void setBlockData(BlockData data, boolean applyPhysics) {
    world.set(x, y, z, data.getMaterial());
  }
}
