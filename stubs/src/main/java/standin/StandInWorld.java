// Stand-in for a Paper server (see README): just enough world for the plugin's code to run.
// The one world, "world": its mobs, and its players through the server.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.CreatureSpawnEvent;

class StandInWorld implements World {
  private final StandInServer server;
  final List<StandInMob> mobs = new ArrayList<>();
  private int lastId;

  StandInWorld(StandInServer server) {
    this.server = server;
  }

  @Override
  public Collection<Entity> getNearbyEntities(Location center, double x, double y, double z) {
    List<StandInEntity> all = new ArrayList<>(server.players.values());
    all.addAll(mobs);
    List<Entity> nearby = new ArrayList<>();
    for (StandInEntity entity : all) {
      Location at = entity.location;
      if (Math.abs(at.getX() - center.getX()) <= x && Math.abs(at.getY() - center.getY()) <= y
          && Math.abs(at.getZ() - center.getZ()) <= z) {
        nearby.add(entity);
      }
    }
    return nearby;
  }

  /** The mob is added, and printed, unless a listener cancels its CreatureSpawnEvent. */
  @Override
  public Entity spawnEntity(Location location, EntityType type, CreatureSpawnEvent.SpawnReason reason) {
    StandInMob mob = switch (type) {
      case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER -> new StandInZombie(this, type, location.clone());
      case CREEPER -> new StandInCreeper(this, location.clone());
      default -> new StandInMob(this, type, location.clone());
    };
    if (!server.callEvent(new CreatureSpawnEvent(mob, reason)).isCancelled()) {
      mob.id = ++lastId;
      mobs.add(mob);
      System.out.println("spawned #" + mob.id + " " + type);
    }
    return mob;
  }
}
