// Stand-in for Minecraft: RailBlock (SHAPE, straight shapes).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.RailShape;

public class RailBlock extends Block {
    /**
     * Lacks Minecraft's curved and sloped shapes and WATERLOGGED.
     */
    public static final EnumProperty<RailShape> f_55392_ = BlockStateProperties.RAIL_SHAPE_STRAIGHT;
    public RailBlock(Properties p) { super(p); addProperty(f_55392_, RailShape.NORTH_SOUTH); }
}
