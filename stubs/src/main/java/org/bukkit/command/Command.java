// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package org.bukkit.command;

public class Command {
  private final String name;

  public Command(String name) {
    this.name = name;
  }

  public String getName() { return name; }
}
