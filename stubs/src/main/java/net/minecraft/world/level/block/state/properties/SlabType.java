// Stand-in for Minecraft: SlabType, the slab position.
package net.minecraft.world.level.block.state.properties;

public enum SlabType { TOP, BOTTOM, DOUBLE }
