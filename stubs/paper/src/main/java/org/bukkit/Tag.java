/* Stand-in for Paper's block tags: membership by the Material's name. */
package org.bukkit;

import java.util.function.Predicate;

public final class Tag {
  /**
   * Membership here is a test on the Material's name; in Paper, a tag's members come from the
   * game's registry data, not from names.
   */
  public static final Tag LEAVES = new Tag(m -> m.name().endsWith("_LEAVES"));
  public static final Tag LOGS = new Tag(m -> m.name().endsWith("_LOG"));
  public static final Tag SAPLINGS = new Tag(m -> m.name().endsWith("_SAPLING"));
  public static final Tag FLOWERS = new Tag(m -> m == Material.DANDELION || m == Material.POPPY);

  private final Predicate<Material> test;

  private Tag(Predicate<Material> test) {
    this.test = test;
  }

  public boolean isTagged(Material m) {
    return test.test(m);
  }
}
