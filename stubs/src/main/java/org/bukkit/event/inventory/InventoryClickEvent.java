// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

/**
 * Right-click and shift flags are taken exactly as given, whereas Bukkit derives both from the
 * event's ClickType.
 */
public class InventoryClickEvent extends Event {
  private final InventoryView view;
  private final HumanEntity whoClicked;
  private final int rawSlot;
  private final boolean rightClick;
  private final boolean shiftClick;

  public InventoryClickEvent(InventoryView view, HumanEntity whoClicked, int rawSlot, boolean rightClick, boolean shiftClick) {
    this.view = view;
    this.whoClicked = whoClicked;
    this.rawSlot = rawSlot;
    this.rightClick = rightClick;
    this.shiftClick = shiftClick;
  }

  public InventoryView getView() { return view; }
  public HumanEntity getWhoClicked() { return whoClicked; }
  public int getRawSlot() { return rawSlot; }
  public boolean isRightClick() { return rightClick; }
  public boolean isShiftClick() { return shiftClick; }
}
