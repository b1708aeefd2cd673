// Stand-in for Minecraft: LevelAccessor, read/write world access (what block events and chunks hand out).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean m_7731_(BlockPos pos, BlockState state, int flags);
    boolean m_7471_(BlockPos pos, boolean moving);
    boolean m_7967_(Entity entity);
    long m_46467_();
    MinecraftServer m_7654_();
}
