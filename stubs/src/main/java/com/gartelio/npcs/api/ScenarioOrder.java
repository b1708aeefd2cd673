// Stand-in for the NPC mod's API: the kinds of scenario order.
package com.gartelio.npcs.api;

public enum ScenarioOrder { WAIT, GUARD_AREA, FOLLOW_PLAYER, RETREAT, TRAVEL }
