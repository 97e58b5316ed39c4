// Stand-in for a Paper server (see README): just enough world for the plugin's code to run.
// A mob spawned trapped finds no path; any other walks straight to where it is sent.
package standin;

import java.util.Locale;
import java.util.UUID;

import com.destroystokyo.paper.entity.Pathfinder;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;

class StandInMob extends StandInEntity implements Mob {
  int id;
  LivingEntity target;
  boolean trapped;
  boolean ignited;
  boolean baby;
  boolean powered;

  StandInMob(StandInWorld world, EntityType type, Location location) {
    super(world, type, UUID.randomUUID(), location);
  }

  @Override
  public void setTarget(LivingEntity target) {
    this.target = target;
  }

  @Override
  public Pathfinder getPathfinder() {
    return (destination, speed) -> {
      if (trapped) return false;
      location = destination.clone();
      return true;
    };
  }

  /** The line that the console's mobs command prints. */
  String describe() {
    return String.format(Locale.ROOT, "#%d %s at %.2f %.2f %.2f target=%s", id, type, location.getX(), location.getY(), location.getZ(),
        target instanceof Player player ? player.getName() : "none")
        + (ignited ? " ignited" : "") + (baby ? " baby" : "") + (powered ? " powered" : "")
        + (armour.isWorn() ? " armoured" : "") + (trapped ? " trapped" : "");
  }
}
