// Stand-in for Minecraft: LevelReader, world queries (heights, loaded chunks, sky).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public interface LevelReader extends BlockGetter, LevelHeightAccessor {
    int m_6924_(Heightmap.Types type, int x, int z);
    boolean m_46805_(BlockPos pos);
    boolean m_45527_(BlockPos pos);
    boolean m_5776_();
}
