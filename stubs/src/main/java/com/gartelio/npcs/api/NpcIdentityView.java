// Stand-in for the NPC mod's API: an NPC's name, faction and role.
package com.gartelio.npcs.api;

public record NpcIdentityView(String name, String faction, String role) {}
