// Stand-in for Minecraft: Heightmap, its types and which blocks each one counts.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;

public class Heightmap {
    /**
     * Only two of Minecraft's six heightmap types.
     */
    public enum Types {
        WORLD_SURFACE(s -> !s.m_60795_()),
        MOTION_BLOCKING_NO_LEAVES(s -> (!s.m_60734_().props.noCollision || !s.m_60819_().m_76178_()) && !(s.m_60734_() instanceof LeavesBlock));

        private final Predicate<BlockState> counts;
        Types(Predicate<BlockState> counts) { this.counts = counts; }
        public boolean counts(BlockState s) { return counts.test(s); }
    }
}
