// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package org.bukkit.entity;

public interface Creeper extends Mob {
  boolean isIgnited();

  void setIgnited(boolean ignited);

  void setPowered(boolean value);
}
