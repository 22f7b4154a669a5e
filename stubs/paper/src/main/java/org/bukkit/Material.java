/* Stand-in for Paper's Material: the blocks that the stand-in world, its tags and the tests use. */
package org.bukkit;

public enum Material {
  AIR, CAVE_AIR, BEDROCK, DIRT, GRASS_BLOCK, STONE, COBBLESTONE, OAK_PLANKS, BRICKS, GLASS,
  WATER, LAVA, OAK_LOG, OAK_LEAVES, OAK_SAPLING, DANDELION, POPPY;

  public boolean isAir() {
    return this == AIR || this == CAVE_AIR;
  }
}
