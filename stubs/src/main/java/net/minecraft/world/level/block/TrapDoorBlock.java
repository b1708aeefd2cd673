// Stand-in for Minecraft: TrapDoorBlock (FACING).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class TrapDoorBlock extends Block {
    /**
     * Only FACING, unlike Minecraft's trapdoor.
     */
    public TrapDoorBlock(Properties p) { super(p); addProperty(BlockStateProperties.f_61374_, net.minecraft.core.Direction.NORTH); }
}
