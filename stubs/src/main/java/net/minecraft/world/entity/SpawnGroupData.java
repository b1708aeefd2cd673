// Stand-in for Minecraft: SpawnGroupData.
package net.minecraft.world.entity;

public interface SpawnGroupData {}
