// Stand-in for Minecraft: LayeredCauldronBlock (LEVEL 1..3).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LayeredCauldronBlock extends Block {
    public static final IntegerProperty f_153514_ = BlockStateProperties.LEVEL_CAULDRON;
    public LayeredCauldronBlock(Properties p) { super(p); addProperty(f_153514_, 1); }
}
