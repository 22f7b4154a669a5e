/* Stand-in for Paper's Location: a point and the direction it looks in. */
package org.bukkit;

import org.bukkit.util.Vector;

public record Location(double x, double y, double z, Vector direction) {
  public double getX() {
    return x;
  }

  public double getZ() {
    return z;
  }

  public Vector getDirection() {
    return direction;
  }
}
