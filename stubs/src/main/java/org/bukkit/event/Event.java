// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
// Every event here can be cancelled, so the cancelled flag lives on this base class.
package org.bukkit.event;

public abstract class Event {
  private boolean cancelled;

  public boolean isCancelled() { return cancelled; }

  public void setCancelled(boolean cancel) {
    cancelled = cancel;
  }
}
