// Stand-in for Minecraft: CampfireBlock (LIT, SIGNAL_FIRE).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CampfireBlock extends Block {
    public static final BooleanProperty f_51227_ = BlockStateProperties.LIT, f_51228_ = BlockStateProperties.SIGNAL_FIRE;
    /**
     * Minecraft's campfire also has WATERLOGGED, which is absent here.
     */
    public CampfireBlock(Properties p) { super(p); addProperty(f_51227_, true); addProperty(f_51228_, false); addProperty(BlockStateProperties.f_61374_, net.minecraft.core.Direction.NORTH); }
}
