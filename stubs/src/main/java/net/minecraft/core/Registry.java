// Stand-in for Minecraft: Registry, used only as the type parameter of registry keys.
package net.minecraft.core;

public interface Registry<T> {
}
