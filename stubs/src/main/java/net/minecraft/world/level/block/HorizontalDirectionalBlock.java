// Stand-in for Minecraft: HorizontalDirectionalBlock, a block with a horizontal FACING.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class HorizontalDirectionalBlock extends Block {
    public static final DirectionProperty f_54117_ = BlockStateProperties.f_61374_;
    public HorizontalDirectionalBlock(Properties p) { super(p); addProperty(f_54117_, net.minecraft.core.Direction.NORTH); }
}
