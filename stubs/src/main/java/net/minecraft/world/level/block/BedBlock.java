// Stand-in for Minecraft: BedBlock, two-part bed (FACING points from foot to head).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class BedBlock extends HorizontalDirectionalBlock {
    public static final EnumProperty<BedPart> f_49440_ = BlockStateProperties.BED_PART;
    /**
     * Minecraft's bed also has an OCCUPIED property, which is absent here.
     */
    public BedBlock(Properties p) { super(p); addProperty(f_49440_, BedPart.FOOT); }
    @Override public BlockState updateShape(BlockState s, LevelAccessor level, BlockPos pos) {
        Direction toOther = s.m_61143_(f_49440_) == BedPart.FOOT ? s.m_61143_(f_54117_) : s.m_61143_(f_54117_).m_122424_();
        BlockState o = level.m_8055_(pos.m_121945_(toOther));
        return o.m_60713_(this) && o.m_61143_(f_49440_) != s.m_61143_(f_49440_) ? s : Blocks.f_50016_.m_49966_();
    }
}
