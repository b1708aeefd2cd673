// Stand-in for Minecraft: LevelHeightAccessor, the build height range (-64 to 320, top exclusive).
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    default int m_141937_() { return -64; }
    default int m_151558_() { return 320; }
}
