// Stand-in for Minecraft: DoorBlock, two-block-tall door.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class DoorBlock extends Block {
    public static final DirectionProperty f_52726_ = BlockStateProperties.f_61374_;
    public static final EnumProperty<DoubleBlockHalf> f_52730_ = BlockStateProperties.DOUBLE_BLOCK_HALF;
    /**
     * This lacks Minecraft's OPEN, HINGE and POWERED properties, so a door here cannot be opened
     * or hinged.
     */
    public DoorBlock(Properties p) { super(p); addProperty(f_52726_, Direction.NORTH); addProperty(f_52730_, DoubleBlockHalf.LOWER); }
    @Override public BlockState updateShape(BlockState s, LevelAccessor level, BlockPos pos) {
        boolean lower = s.m_61143_(f_52730_) == DoubleBlockHalf.LOWER;
        BlockState o = level.m_8055_(lower ? pos.m_7494_() : pos.m_7495_());
        return o.m_60713_(this) && o.m_61143_(f_52730_) != s.m_61143_(f_52730_) ? s : Blocks.f_50016_.m_49966_();
    }
}
