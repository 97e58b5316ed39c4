// Stand-in for the Paper API (see README): only the members that FearTheArmor and the stand-in server use.
// Handlers run in this order: LOWEST first, MONITOR last.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
