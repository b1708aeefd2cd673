// Stand-in for Minecraft: Difficulty.
package net.minecraft.world;

public enum Difficulty { NORMAL }
