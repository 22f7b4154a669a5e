/* Stand-in for Paper's BlockData: the stand-in keeps the material only. */
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
  Material getMaterial();
}
