// Stand-in for the NPC mod's API: what an NPC does at night.
package com.gartelio.npcs.api.ai;

public enum NightDuty { SHELTER, SLEEP, WATCH }
