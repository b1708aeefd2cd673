// Stand-in for Minecraft: CreativeModeTab (only used as a key type).
package net.minecraft.world.item;

public class CreativeModeTab {}
