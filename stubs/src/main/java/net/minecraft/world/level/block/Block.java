// Stand-in for Minecraft: Block, a block type with its registry id (ForgeRegistries.BLOCKS), properties and states.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/** A plain block: {@code new Block(BlockBehaviour.Properties.of())}, then register it in ForgeRegistries.BLOCKS. */
public class Block extends BlockBehaviour {
    public final Properties props;
    private final LinkedHashMap<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState def;

    public Block(Properties props) { this.props = props; }

    protected <T extends Comparable<T>> void addProperty(Property<T> p, T value) { defaults.put(p, value); def = null; }
    public Set<Property<?>> getProperties() { return defaults.keySet(); }
    public BlockState m_49966_() { return def != null ? def : (def = state(new LinkedHashMap<>(defaults))); }
    public BlockState state(Map<Property<?>, Comparable<?>> values) { return states.computeIfAbsent(values, v -> new BlockState(this, v)); }

    public ResourceLocation id() { return ForgeRegistries.BLOCKS.getKey(this); }
    public Item asItem() { return ForgeRegistries.ITEMS.getValue(id()); }
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return props.entity == null ? null : props.entity.apply(pos, state); }
    public float getExplosionResistance() { return props.resist; }

    // Shape facts, per state (subclasses refine).
    public boolean fullCube(BlockState s) { return !props.noCollision && !props.partial; }
    /**
     * Sturdiness comes from the full-cube flag alone. Minecraft tests the face of the block's
     * shape, so a bottom slab's lower face counts as sturdy there but not here.
     */
    public boolean sturdy(BlockState s, Direction face) { return fullCube(s); }
    public int light(BlockState s) {
        return s.m_61138_(BlockStateProperties.LIT) && !s.m_61143_(BlockStateProperties.LIT) ? 0 : props.light;
    }
    /** Re-derives the state from its neighbours (two-part blocks lose a half without its partner). */
    public BlockState updateShape(BlockState s, LevelAccessor level, BlockPos pos) { return s; }

    public static BlockState m_49931_(BlockState s, LevelAccessor level, BlockPos pos) { return s.m_60734_().updateShape(s, level, pos); }

    /**
     * The item spawns at the exact block centre with no random offset or motion, and the
     * doTileDrops game rule is not checked, unlike Minecraft.
     */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (stack.m_41619_()) return;
        level.m_7967_(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
    }

    @Override public String toString() { return "Block{" + id() + "}"; }
}
