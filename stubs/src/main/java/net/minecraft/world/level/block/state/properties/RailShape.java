// Stand-in for Minecraft: RailShape, the rail direction (the straight shapes).
package net.minecraft.world.level.block.state.properties;

public enum RailShape { NORTH_SOUTH, EAST_WEST }
