// Stand-in for Minecraft: RotatedPillarBlock (AXIS).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class RotatedPillarBlock extends Block {
    public static final EnumProperty<net.minecraft.core.Direction.Axis> f_55923_ = BlockStateProperties.AXIS;
    public RotatedPillarBlock(Properties p) { super(p); addProperty(f_55923_, net.minecraft.core.Direction.Axis.Y); }
}
