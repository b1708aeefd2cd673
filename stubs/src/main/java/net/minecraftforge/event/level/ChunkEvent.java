// Stand-in for Forge: chunk events; Load is posted when a chunk is loaded (new the first time it is generated).
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraftforge.eventbus.api.Event;

public class ChunkEvent extends Event {
    private final ChunkAccess chunk;
    public ChunkEvent(ChunkAccess chunk) { this.chunk = chunk; }
    public ChunkAccess getChunk() { return chunk; }
    public LevelAccessor getLevel() { return chunk.getLevel(); }

    public static class Load extends ChunkEvent {
        private final boolean newChunk;
        public Load(ChunkAccess chunk, boolean newChunk) { super(chunk); this.newChunk = newChunk; }
        public boolean isNewChunk() { return newChunk; }
    }
}
