// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package org.bukkit;

/**
 * A mutable world position; distanceSquared ignores the worlds, whereas Bukkit's Location throws
 * when they differ.
 */
public class Location implements Cloneable {
  private final World world;
  private double x;
  private double y;
  private double z;

  public Location(World world, double x, double y, double z) {
    this.world = world;
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public World getWorld() { return world; }
  public double getX() { return x; }
  public double getY() { return y; }
  public double getZ() { return z; }

  public Location add(double x, double y, double z) {
    this.x += x;
    this.y += y;
    this.z += z;
    return this;
  }

  public double distanceSquared(Location other) {
    double dx = x - other.x;
    double dy = y - other.y;
    double dz = z - other.z;
    return dx * dx + dy * dy + dz * dz;
  }

  @Override
  public Location clone() {
    return new Location(world, x, y, z);
  }
}
