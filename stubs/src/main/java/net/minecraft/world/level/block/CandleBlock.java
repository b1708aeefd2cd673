// Stand-in for Minecraft: CandleBlock (CANDLES 1..4, LIT; light 3 per lit candle).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.BlockState;

public class CandleBlock extends Block {
    public static final IntegerProperty f_152790_ = BlockStateProperties.CANDLES;
    public static final BooleanProperty f_152791_ = BlockStateProperties.LIT;
    /**
     * Minecraft's candle also has WATERLOGGED, which is absent here.
     */
    public CandleBlock(Properties p) { super(p); addProperty(f_152790_, 1); addProperty(f_152791_, false); }
    @Override public int light(BlockState s) { return s.m_61143_(f_152791_) ? 3 * s.m_61143_(f_152790_) : 0; }
}
