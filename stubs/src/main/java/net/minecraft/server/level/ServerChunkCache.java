// Stand-in for Minecraft: ServerChunkCache, the level's loaded chunks.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    /** The chunk at chunk coordinates when it is loaded, else null. */
    public LevelChunk m_7131_(int x, int z) {
        LevelChunk c = level.chunk(x, z, false);
        return c != null && c.loaded ? c : null;
    }
}
