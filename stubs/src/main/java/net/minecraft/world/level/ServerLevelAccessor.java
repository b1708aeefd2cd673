// Stand-in for Minecraft: ServerLevelAccessor, a server-side LevelAccessor (ServerLevel is one).
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
}
