// Stand-in for Minecraft: LevelChunk, holding only the blocks changed from the generated terrain, and the block entities.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk extends ChunkAccess {
    /** Keyed by BlockPos.asLong. */
    public final Map<Long, BlockState> changed = new HashMap<>();
    public final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    /** Highest changed y per column (index (x&15)+(z&15)*16), or Integer.MIN_VALUE. */
    public final int[] topChanged = new int[256];
    public boolean loaded, generated;
    /** The entities kept with the chunk while it is unloaded; they join the level again when it loads. */
    public final List<Entity> entities = new ArrayList<>();

    public LevelChunk(Level level, ChunkPos pos) { super(level, pos); Arrays.fill(topChanged, Integer.MIN_VALUE); }
}
