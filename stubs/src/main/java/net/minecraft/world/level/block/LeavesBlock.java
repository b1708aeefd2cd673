// Stand-in for Minecraft: LeavesBlock (PERSISTENT).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LeavesBlock extends Block {
    public static final BooleanProperty f_54419_ = BlockStateProperties.PERSISTENT;
    /**
     * Lacks Minecraft's DISTANCE and WATERLOGGED properties.
     */
    public LeavesBlock(Properties p) { super(p); addProperty(f_54419_, false); }
}
