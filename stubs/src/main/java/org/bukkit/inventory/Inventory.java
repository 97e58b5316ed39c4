// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package org.bukkit.inventory;

public interface Inventory {
  void clear();

  void setItem(int index, ItemStack item);

  int getSize();
}
