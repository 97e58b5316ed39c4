// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta {
  String getDisplayName();

  void setDisplayName(String name);

  List<String> getLore();

  void setLore(List<String> lore);
}
