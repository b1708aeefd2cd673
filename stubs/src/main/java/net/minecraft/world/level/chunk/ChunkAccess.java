// Stand-in for Minecraft: ChunkAccess, a 16x16 column of the world.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public abstract class ChunkAccess {
    protected final ChunkPos pos;
    protected final Level level;

    protected ChunkAccess(Level level, ChunkPos pos) { this.level = level; this.pos = pos; }

    public ChunkPos m_7697_() { return pos; }
    public Level getLevel() { return level; }
}
