// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
package org.bukkit.entity;

public enum EntityType {
  SKELETON, STRAY, BOGGED, WITHER_SKELETON, CREEPER, ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER, SPIDER, CAVE_SPIDER, PLAYER
}
