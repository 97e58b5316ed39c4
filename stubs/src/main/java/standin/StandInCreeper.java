// Stand-in for a Paper server (see README): just enough world for the plugin's code to run.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.EntityType;

class StandInCreeper extends StandInMob implements Creeper {
  StandInCreeper(StandInWorld world, Location location) {
    super(world, EntityType.CREEPER, location);
  }

  @Override public boolean isIgnited() { return ignited; }
  @Override public void setIgnited(boolean ignited) { this.ignited = ignited; }
  @Override public void setPowered(boolean value) { powered = value; }
}
