// Stand-in for Minecraft: LanternBlock (HANGING).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LanternBlock extends Block {
    public static final BooleanProperty f_153459_ = BlockStateProperties.HANGING;
    /**
     * WATERLOGGED is absent here, unlike Minecraft.
     */
    public LanternBlock(Properties p) { super(p); addProperty(f_153459_, false); }
}
