// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event {
  private final InventoryView view;
  private final HumanEntity whoClicked;

  public InventoryDragEvent(InventoryView view, HumanEntity whoClicked) {
    this.view = view;
    this.whoClicked = whoClicked;
  }

  public InventoryView getView() { return view; }
  public HumanEntity getWhoClicked() { return whoClicked; }
}
