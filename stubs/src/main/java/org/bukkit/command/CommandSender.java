// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package org.bukkit.command;

public interface CommandSender {
  void sendMessage(String message);

  boolean hasPermission(String name);

  String getName();
}
