// Stand-in for a Paper server (see README): just enough world for the plugin's code to run.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;

class StandInEntity implements LivingEntity {
  final StandInWorld world;
  final EntityType type;
  final UUID uniqueId;
  final StandInInventory armour = new StandInInventory(4, null);
  Location location;

  StandInEntity(StandInWorld world, EntityType type, UUID uniqueId, Location location) {
    this.world = world;
    this.type = type;
    this.uniqueId = uniqueId;
    this.location = location;
  }

  @Override public EntityType getType() { return type; }
  @Override public UUID getUniqueId() { return uniqueId; }
  @Override public Location getLocation() { return location.clone(); }
  @Override public World getWorld() { return world; }
  /**
   * Fixed here: unlike Paper, an entity never dies or becomes invalid.
   */
  @Override public boolean isDead() { return false; }
  @Override public boolean isValid() { return true; }
  @Override public EntityEquipment getEquipment() { return armour; }
}
