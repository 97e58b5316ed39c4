// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
// Enchantments are kept by name, since nothing here needs more than whether there are any.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
  private final Material type;
  private final Map<String, Integer> enchantments = new HashMap<>();
  private ItemMeta meta = new Meta();

  public ItemStack(Material type) {
    this.type = type;
  }

  public Material getType() { return type; }
  public Map<String, Integer> getEnchantments() { return enchantments; }
  public ItemMeta getItemMeta() { return meta; }

  public boolean setItemMeta(ItemMeta meta) {
    this.meta = meta;
    return true;
  }

  private static final class Meta implements ItemMeta {
    private String displayName;
    private List<String> lore = List.of();

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String name) { displayName = name; }
    public List<String> getLore() { return lore; }
    public void setLore(List<String> lore) { this.lore = lore; }
  }
}
