// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package io.papermc.paper.event.player;

import net.kyori.adventure.chat.SignedMessage;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class AsyncChatEvent extends Event {
  private final Player player;
  private final SignedMessage signedMessage;

  public AsyncChatEvent(Player player, SignedMessage signedMessage) {
    this.player = player;
    this.signedMessage = signedMessage;
  }

  public Player getPlayer() { return player; }
  public SignedMessage signedMessage() { return signedMessage; }
}
