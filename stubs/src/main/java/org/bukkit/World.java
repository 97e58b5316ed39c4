// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent;

public interface World {
  Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

  Entity spawnEntity(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason);
}
