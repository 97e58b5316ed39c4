// Stand-in for a Paper server (see README): just enough world for the plugin's code to run.
// One class serves the chest menus and the four armour slots of players and mobs; armour slots are
// kept in the order of getArmorContents: boots, leggings, chestplate, helmet.
package standin;

import java.util.Arrays;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandInInventory implements PlayerInventory, EntityEquipment {
  private static final String[] ARMOUR_SUFFIXES = {"_BOOTS", "_LEGGINGS", "_CHESTPLATE", "_HELMET"};
  final String title;
  final ItemStack[] items;

  StandInInventory(int size, String title) {
    this.title = title;
    items = new ItemStack[size];
  }

  void equip(ItemStack item) {
    for (int slot = 0; slot < ARMOUR_SUFFIXES.length; slot++) {
      if (item.getType().name().endsWith(ARMOUR_SUFFIXES[slot])) {
        items[slot] = item;
        return;
      }
    }
    throw new IllegalArgumentException(item.getType() + " is not armour");
  }

  boolean isWorn() {
    return Arrays.stream(items).anyMatch(item -> item != null && !item.getType().isAir());
  }

  @Override public void clear() { Arrays.fill(items, null); }
  @Override public void setItem(int index, ItemStack item) { items[index] = item; }
  @Override public int getSize() { return items.length; }
  @Override public ItemStack[] getArmorContents() { return items.clone(); }
  @Override public ItemStack getBoots() { return items[0]; }
  @Override public ItemStack getLeggings() { return items[1]; }
  @Override public ItemStack getChestplate() { return items[2]; }
  @Override public ItemStack getHelmet() { return items[3]; }
}
