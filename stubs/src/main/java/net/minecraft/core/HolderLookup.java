// Stand-in for Minecraft: HolderLookup, a registry view (only handed from Level.holderLookup to BlockStateParser).
package net.minecraft.core;

public interface HolderLookup<T> {
}
