// Stand-in for Forge: listener priorities, called in declaration order.
package net.minecraftforge.eventbus.api;

public enum EventPriority { HIGHEST, NORMAL, LOWEST }
