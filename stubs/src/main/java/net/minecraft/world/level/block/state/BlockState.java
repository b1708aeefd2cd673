// Stand-in for Minecraft: BlockState, a block with property values (canonical per block, so == works).
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) { this.block = block; this.values = Collections.unmodifiableMap(values); }

    public Block m_60734_() { return block; }
    public boolean m_60713_(Block b) { return block == b; }
    public boolean m_204336_(TagKey<Block> tag) { return tag.contains(block.id()); }
    public boolean m_60795_() { return block.props.air; }
    public boolean m_247087_() { return block.props.replaceable; }
    public boolean m_155947_() { return (block.props.entity != null); }
    public float m_60800_(BlockGetter level, BlockPos pos) { return block.props.destroy; }
    /**
     * Collision is either none or a full cube, where Minecraft uses each block's own shape.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return block.props.noCollision ? VoxelShape.EMPTY : VoxelShape.BLOCK; }
    /**
     * Full-cube and sturdy-face answers come from Block.fullCube and Block.sturdy, not from shapes
     * as in Minecraft.
     */
    public boolean m_60838_(BlockGetter level, BlockPos pos) { return block.fullCube(this); }
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return block.sturdy(this, face); }
    public int getLightEmission(BlockGetter level, BlockPos pos) { return block.light(this); }
    public FluidState m_60819_() {
        int f = block.props.fluid;
        return f == 2 ? FluidState.LAVA : f == 1 || values.get(BlockStateProperties.WATERLOGGED) == Boolean.TRUE ? FluidState.WATER : FluidState.EMPTY;
    }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public boolean m_61138_(Property<?> p) { return values.containsKey(p); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + this);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> p, V v) {
        if (!values.containsKey(p)) throw new IllegalArgumentException("Cannot set property " + p + " as it does not exist in " + this);
        if (!p.getPossibleValues().contains(v)) throw new IllegalArgumentException("Cannot set property " + p + " to " + v + " on " + this);
        if (v.equals(values.get(p))) return this;
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(p, v);
        return block.state(m);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public String toString() {
        StringJoiner j = new StringJoiner(",", "[", "]").setEmptyValue("");
        values.forEach((p, v) -> j.add(p.getName() + "=" + ((Property) p).getName((Comparable) v)));
        // Begins with the bare block id; Minecraft prints Block{id} first.
        return block.id() + j.toString();
    }
}
