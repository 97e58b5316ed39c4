// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package com.destroystokyo.paper.entity;

import org.bukkit.Location;

public interface Pathfinder {
  boolean moveTo(Location location, double speed);
}
