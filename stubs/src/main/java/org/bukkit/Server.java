// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
  PluginManager getPluginManager();

  BukkitScheduler getScheduler();

  Collection<? extends Player> getOnlinePlayers();

  Inventory createInventory(InventoryHolder owner, int size, String title);
}
