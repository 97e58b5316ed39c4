// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {
  GameMode getGameMode();

  PlayerInventory getInventory();

  InventoryView openInventory(Inventory inventory);

  InventoryView getOpenInventory();

  void closeInventory();
}
