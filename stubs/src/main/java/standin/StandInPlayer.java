// Stand-in for a Paper server (see README): just enough world for the plugin's code to run.
// Ops have every permission, other players none; every player connected through localhost:25565.
package standin;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

class StandInPlayer extends StandInEntity implements Player {
  private final String name;
  private final boolean op;
  GameMode gameMode = GameMode.SURVIVAL;
  StandInInventory openMenu;

  StandInPlayer(StandInWorld world, String name, boolean op, Location location) {
    super(world, EntityType.PLAYER, UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), location);
    this.name = name;
    this.op = op;
  }

  @Override public String getName() { return name; }
  /**
   * Paper would also check permission defaults and attachments; here the argument is ignored.
   */
  @Override public boolean hasPermission(String permission) { return op; }
  @Override public GameMode getGameMode() { return gameMode; }
  @Override public PlayerInventory getInventory() { return armour; }
  @Override public InetSocketAddress getVirtualHost() { return InetSocketAddress.createUnresolved("localhost", 25565); }
  /**
   * With no menu open the top inventory is null, whereas Paper gives the player's crafting view.
   */
  @Override public InventoryView getOpenInventory() { return () -> openMenu; }

  @Override
  public void sendMessage(String message) {
    System.out.println("to " + name + ": " + message);
  }

  @Override
  public InventoryView openInventory(Inventory inventory) {
    openMenu = (StandInInventory) inventory;
    System.out.println(name + " opened " + openMenu.title);
    return getOpenInventory();
  }

  @Override
  public void closeInventory() {
    if (openMenu == null) return;
    openMenu = null;
    System.out.println(name + " closed the menu");
  }
}
