// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
  ItemStack[] getArmorContents();
}
