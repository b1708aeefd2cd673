// Stand-in for Minecraft: StructureTemplate (size, palette blocks with block entity NBT), placed with rotation.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraftforge.registries.ForgeRegistries;

public class StructureTemplate {
    public record BlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {}

    private final BlockPos size;
    private final List<BlockInfo> blocks = new ArrayList<>();

    /** From the template NBT: size [x,y,z], palette [{Name, Properties}], blocks [{pos, state, nbt?}]. Unknown blocks and structure_void are skipped. */
    public StructureTemplate(CompoundTag tag) {
        ListTag s = tag.m_128437_("size", Tag.TAG_INT);
        size = s.size() == 3 ? new BlockPos(s.m_128763_(0), s.m_128763_(1), s.m_128763_(2)) : BlockPos.ZERO;
        // Reads one palette; Minecraft also accepts palettes variants and reads entities.
        ListTag pal = tag.m_128437_("palette", Tag.TAG_COMPOUND);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < pal.size(); i++) palette.add(state(pal.m_128728_(i)));
        ListTag list = tag.m_128437_("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.m_128728_(i);
            ListTag p = b.m_128437_("pos", Tag.TAG_INT);
            int idx = b.m_128451_("state");
            BlockState st = idx < palette.size() ? palette.get(idx) : null;
            if (st != null && p.size() == 3)
                blocks.add(new BlockInfo(new BlockPos(p.m_128763_(0), p.m_128763_(1), p.m_128763_(2)), st, b.m_128441_("nbt") ? b.m_128469_("nbt") : null));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState state(CompoundTag c) {
        Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.tryParse(c.m_128461_("Name")));
        // An unknown name gives null and the block is dropped; Minecraft reads it as air.
        if (block == null) return null;
        BlockState s = block.m_49966_();
        CompoundTag props = c.m_128469_("Properties");
        for (Property p : block.getProperties()) {
            Optional v = p.getValue(props.m_128461_(p.getName()));
            if (props.m_128441_(p.getName()) && v.isPresent()) s = s.m_61124_(p, (Comparable) v.get());
        }
        return s;
    }


    /** Rotates clockwise around the template origin. */
    public static BlockPos m_74563_(StructurePlaceSettings settings, BlockPos pos) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        // Ignores mirror and pivot, turning about the origin; Minecraft turns about the settings'
        // pivot.
        return switch (settings.rotation) {
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
            default -> new BlockPos(x, y, z);
        };
    }

    /** Turns facings, axes, rail shapes and 16-step rotations with the settings. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState transform(BlockState s, StructurePlaceSettings settings) {
        // Turns properties by their values alone; Minecraft calls each block's own rotate and can
        // mirror.
        int turns = settings.rotation.ordinal();
        for (Property p : s.getValues().keySet()) {
            Object v = s.m_61143_(p);
            Object n = v;
            if (v instanceof Direction d) n = settings.rotation.rotate(d);
            else if (turns % 2 == 1 && v instanceof Direction.Axis a) n = a == Direction.Axis.X ? Direction.Axis.Z : a == Direction.Axis.Z ? Direction.Axis.X : a;
            else if (turns % 2 == 1 && v instanceof RailShape r) n = r == RailShape.EAST_WEST ? RailShape.NORTH_SOUTH : RailShape.EAST_WEST;
            else if (p == BlockStateProperties.ROTATION_16) {
                n = ((Integer) v + 4 * turns) & 15;
            }
            if (n != v && p.getPossibleValues().contains(n)) s = s.m_61124_(p, (Comparable) n);
        }
        return s;
    }

    /** Places every block at pos + calculateRelativePosition(local); block entity NBT is loaded into the placed block entity (a container one when the block has none). */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        // Ignores pivot and random; Minecraft also needs each size axis at least 1.
        if (blocks.isEmpty()) return false;
        for (BlockInfo b : blocks) {
            BlockPos at = pos.m_121955_(m_74563_(settings, b.pos()));
            BlockState st = transform(b.state(), settings);
            level.m_7731_(at, st, flags);
            if (b.nbt() == null) continue;
            // Minecraft clears an existing entity first, reseeds randomizable loot, and never
            // creates one for a block without.
            BlockEntity be = level.m_7702_(at);
            if (be == null && level instanceof Level l) l.setBlockEntity(be = new BaseContainerBlockEntity(at, st));
            if (be == null) continue;
            CompoundTag t = b.nbt().m_6426_();
            t.m_128405_("x", at.getX()); t.m_128405_("y", at.getY()); t.m_128405_("z", at.getZ());
            be.m_142466_(t);
            be.m_6596_();
        }
        return true;
    }
}
