// Stand-in for Minecraft: StandingSignBlock (ROTATION 0..15), with a SignBlockEntity.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class StandingSignBlock extends Block {
    public static final IntegerProperty f_56987_ = BlockStateProperties.ROTATION_16;
    /**
     * Lacks Minecraft's WATERLOGGED property.
     */
    public StandingSignBlock(Properties p) { super(p); addProperty(f_56987_, 0); }
}
