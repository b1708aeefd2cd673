// Stand-in for Minecraft: BlockStateProperties, the shared block-state properties.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    private BlockStateProperties() {}
    public static final DirectionProperty f_61374_ = DirectionProperty.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final BooleanProperty LIT = BooleanProperty.create("lit"), WATERLOGGED = BooleanProperty.create("waterlogged"),
            HANGING = BooleanProperty.create("hanging"), PERSISTENT = BooleanProperty.create("persistent"),
            HAS_BOOK = BooleanProperty.create("has_book"), SIGNAL_FIRE = BooleanProperty.create("signal_fire");
    public static final IntegerProperty CANDLES = IntegerProperty.create("candles", 1, 4),
            LEVEL_CAULDRON = IntegerProperty.create("level", 1, 3), ROTATION_16 = IntegerProperty.create("rotation", 0, 15);
    public static final EnumProperty<BedPart> BED_PART = EnumProperty.create("part", BedPart.class);
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF = EnumProperty.create("half", DoubleBlockHalf.class);
    public static final EnumProperty<SlabType> SLAB_TYPE = EnumProperty.create("type", SlabType.class);
    /**
     * Two values here; Minecraft's straight shapes also include the four ascending ones.
     */
    public static final EnumProperty<RailShape> RAIL_SHAPE_STRAIGHT = EnumProperty.create("shape", RailShape.class);
    public static final EnumProperty<Direction.Axis> AXIS = EnumProperty.create("axis", Direction.Axis.class);
}
