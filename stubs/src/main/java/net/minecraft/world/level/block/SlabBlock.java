// Stand-in for Minecraft: SlabBlock (TYPE, WATERLOGGED).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> f_56353_ = BlockStateProperties.SLAB_TYPE;
    public static final BooleanProperty f_56354_ = BlockStateProperties.WATERLOGGED;
    public SlabBlock(Properties p) { super(p); addProperty(f_56353_, SlabType.BOTTOM); addProperty(f_56354_, false); }
    @Override public boolean fullCube(BlockState s) { return s.m_61143_(f_56353_) == SlabType.DOUBLE; }
    @Override public boolean sturdy(BlockState s, Direction face) {
        SlabType t = s.m_61143_(f_56353_);
        return t == SlabType.DOUBLE || face == Direction.UP && t == SlabType.TOP || face == Direction.DOWN && t == SlabType.BOTTOM;
    }
}
