// Stand-in for a Paper server (see README): just enough world for the plugin's code to run.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Zombie;

class StandInZombie extends StandInMob implements Zombie {
  StandInZombie(StandInWorld world, EntityType type, Location location) {
    super(world, type, location);
  }

  @Override
  public void setBaby(boolean flag) {
    baby = flag;
  }
}
