// Stand-in for Minecraft: BedPart, the bed half.
package net.minecraft.world.level.block.state.properties;

public enum BedPart { HEAD, FOOT }
