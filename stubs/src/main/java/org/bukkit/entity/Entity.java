// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
  EntityType getType();

  UUID getUniqueId();

  Location getLocation();

  World getWorld();

  boolean isDead();

  boolean isValid();
}
