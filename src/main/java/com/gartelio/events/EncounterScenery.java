/*
 * Checks and builds four fixed encounter templates (cache, gunfire, flare, military), chosen by a
 * type string and a quarter-turn rotation from 0 to 3. The local block positions of each template
 * are read once from its bundled .nbt resource when the class loads. canPlace turns every position
 * about a per-type anchor so that the anchor lands on the given center, then tests the world
 * blocks there. build places the registered template with the same rotation and anchor, so it
 * covers the area that validation checked. offset and militaryPosition map template-local
 * coordinates to world positions for callers.
 */
package com.gartelio.events;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Shared encounter template placement: validation, position projection, and building
 * use the same placement rules.
 */
final class EncounterScenery {

    static final int RADIUS = 3;
    static final int HEIGHT = 5;

    private static final ResourceLocation CACHE_ID = new ResourceLocation("lazarusevents", "cache_camp");
    private static final ResourceLocation GUNFIRE_ID = new ResourceLocation("lazarusevents", "gunfire_barricade");
    private static final ResourceLocation FLARE_ID = new ResourceLocation("lazarusevents", "flare_marker");
    private static final ResourceLocation MILITARY_ID = new ResourceLocation("lazarusevents", "military_checkpoint");
    /**
     * Anchors are template-local positions that end up exactly on the encounter center; y=1 puts
     * the center one layer above the template's foundation layer at y=0.
     */
    private static final BlockPos CACHE_ANCHOR = new BlockPos(4, 1, 8);
    private static final BlockPos GUNFIRE_ANCHOR = new BlockPos(5, 1, 3);
    private static final BlockPos FLARE_ANCHOR = new BlockPos(3, 1, 3);
    private static final BlockPos MILITARY_ANCHOR = new BlockPos(16, 1, 9);
    /**
     * Loaded eagerly during class initialization; a missing or unreadable resource throws
     * IllegalStateException there, so the class fails to initialize instead of validating against
     * an empty list.
     */
    private static final List<BlockPos> CACHE_BLOCKS = loadPositions("cache_camp");
    private static final List<BlockPos> GUNFIRE_BLOCKS = loadPositions("gunfire_barricade");
    private static final List<BlockPos> FLARE_BLOCKS = loadPositions("flare_marker");
    private static final List<BlockPos> MILITARY_BLOCKS = loadPositions("military_checkpoint");

    private EncounterScenery() {
    }

    /** Mirrors Minecraft's Rotation.rotate(local) — clockwise around Y. */
    static BlockPos offset(BlockPos origin, int rotation, int localX, int localZ) {
        // Worked case: rotation 1 with local (2, 5) gives origin shifted by (-5, 0, 2). Any value
        // outside 1–3, negatives included, falls to the unrotated default.
        return switch (rotation) {
            case 1 -> origin.m_7918_(-localZ, 0, localX);
            case 2 -> origin.m_7918_(-localX, 0, -localZ);
            case 3 -> origin.m_7918_(localZ, 0, -localX);
            default -> origin.m_7918_(localX, 0, localZ);
        };
    }

    /** Local frame of military_checkpoint.nbt where y=1 is the street plane. */
    static BlockPos militaryPosition(BlockPos origin, int rotation, int localX, int localY, int localZ) {
        // Uses the template's own transform instead of offset, so localY is kept and the result
        // matches where build puts that block; local (16, 1, 9) returns origin itself for any
        // rotation, because it equals MILITARY_ANCHOR.
        StructurePlaceSettings settings = new StructurePlaceSettings().m_74379_(turn(rotation));
        BlockPos base = templateBase(origin, settings, MILITARY_ANCHOR);
        return base.m_121955_(StructureTemplate.m_74563_(settings, new BlockPos(localX, localY, localZ)));
    }

    static boolean canPlace(ServerLevel level, BlockPos center, String type, int rotation) {
        // Unknown type strings are rejected before any template lookup; cache is the only type
        // checked with the extraction-pad volume.
        if (!List.of("cache", "gunfire", "flare", "military").contains(type)) {
            return false;
        }
        if (type.equals("cache")) {
            return canPlaceTemplate(level, center, rotation, CACHE_ID, CACHE_ANCHOR, CACHE_BLOCKS, true);
        }
        if (type.equals("gunfire")) {
            return canPlaceTemplate(level, center, rotation, GUNFIRE_ID, GUNFIRE_ANCHOR, GUNFIRE_BLOCKS, false);
        }
        if (type.equals("flare")) {
            return canPlaceTemplate(level, center, rotation, FLARE_ID, FLARE_ANCHOR, FLARE_BLOCKS, false);
        }
        if (type.equals("military")) {
            return canPlaceTemplate(level, center, rotation, MILITARY_ID, MILITARY_ANCHOR, MILITARY_BLOCKS, false);
        }
        return false;
    }

    static boolean build(ServerLevel level, BlockPos center, String type, int rotation) {
        ResourceLocation id = switch (type) {
            case "cache" -> CACHE_ID;
            case "gunfire" -> GUNFIRE_ID;
            case "flare" -> FLARE_ID;
            case "military" -> MILITARY_ID;
            default -> null;
        };
        if (id == null) {
            return false;
        }
        // The id switch has already rejected unknown types, so the last fallback here can only be
        // military.
        BlockPos anchor = type.equals("cache") ? CACHE_ANCHOR
                : type.equals("gunfire") ? GUNFIRE_ANCHOR
                : type.equals("flare") ? FLARE_ANCHOR
                : MILITARY_ANCHOR;
        // Looked up from the level's structure templates at build time; an unregistered id returns
        // false without placing anything.
        Optional<StructureTemplate> template = level.m_215082_().m_230407_(id);
        if (template.isEmpty()) {
            return false;
        }
        // The rotation must match the one canPlace used, or the built blocks would not be the ones
        // that were validated.
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74379_(turn(rotation)).m_74392_(true);
        BlockPos base = templateBase(center, settings, anchor);
        return template.get().m_230328_(level, base, base, settings, level.m_213780_(), 3);
    }

    /**
     * Same 0–3 encoding as offset; 3 is a counterclockwise quarter turn, which equals three
     * clockwise ones.
     */
    private static Rotation turn(int rotation) {
        return switch (rotation) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * Subtracts the rotated anchor from center, so that after placement the anchor's block sits
     * exactly on center.
     */
    private static BlockPos templateBase(BlockPos center, StructurePlaceSettings settings, BlockPos anchor) {
        return center.m_121996_(StructureTemplate.m_74563_(settings, anchor));
    }

    /** Ground that may be paved over: this block and any slab. */
    private static boolean softSurface(BlockState state) {
        return state.m_60713_(Blocks.f_152543_) || state.m_60734_() instanceof SlabBlock;
    }

    /**
     * A block we may replace: air, a replaceable block, or on the ground layer a soft surface.
     */
    static boolean clearable(BlockState state, boolean support) {
        // support is true only for the ground layer y=1, so a soft surface there may be paved
        // over, while higher layers must be air or replaceable.
        return state.m_60795_() || state.m_247087_()
                || (support && softSurface(state));
    }

    /** Interactive blocks that may occupy a claimed street slot but not claim foundations. */
    private static boolean militaryObstacle(BlockState state) {
        return state.m_60713_(Blocks.f_50141_)
                || state.m_60734_() instanceof FenceBlock
                || state.m_60734_() instanceof FenceGateBlock;
    }

    /**
     * Looks up to three blocks down for a sturdy top face, passing through soft or replaceable
     * blocks. Fluids, the excluded blocks and unloaded positions fail.
     */
    static boolean supported(ServerLevel level, BlockPos pos) {
        // Checks the starting block and the two below it; if all three are soft or replaceable,
        // the result is false.
        BlockPos column = pos;
        for (int depth = 0; depth < 3; depth++) {
            if (!level.m_46749_(column)) {
                return false;
            }
            BlockState state = level.m_8055_(column);
            // Any fluid fails at once, even beneath a soft block, so a waterlogged block never
            // counts as support.
            if (!state.m_60819_().m_76178_() || state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50354_)
                    || state.m_60713_(Blocks.f_50568_) || state.m_60713_(Blocks.f_50449_)) {
                return false;
            }
            if (state.m_60783_(level, column, Direction.UP)) {
                return true;
            }
            // A solid block without a sturdy top ends the search as unsupported instead of looking
            // further down.
            if (!softSurface(state) && !state.m_247087_()) {
                return false;
            }
            column = column.m_7495_();
        }
        return false;
    }

    /**
     * Walks every stored template block, projected with the same settings build uses, and fails at
     * the first position that does not fit. y=0 blocks are foundations that must already be
     * standing ground, y=1 blocks must be clearable over a supported foundation, and higher layers
     * only need to be clearable. Military also accepts its obstacle blocks where the other
     * templates would fail.
     */
    private static boolean canPlaceTemplate(ServerLevel level, BlockPos center, int rotation, ResourceLocation id,
            BlockPos anchor, List<BlockPos> blocks, boolean extractionPad) {
        // An unregistered template could not be built, so validation fails up front to agree with
        // build.
        if (level.m_215082_().m_230407_(id).isEmpty()) {
            return false;
        }
        StructurePlaceSettings settings = new StructurePlaceSettings().m_74379_(turn(rotation));
        BlockPos base = templateBase(center, settings, anchor);
        boolean military = id.equals(MILITARY_ID);
        for (BlockPos local : blocks) {
            BlockPos placed = base.m_121955_(StructureTemplate.m_74563_(settings, local));
            // The block below is required to be loaded as well, because the foundation and support
            // checks read it.
            if (!level.m_46749_(placed) || !level.m_46749_(placed.m_7495_())) {
                return false;
            }
            BlockState state = level.m_8055_(placed);
            if (!state.m_60819_().m_76178_() || state.m_60713_(Blocks.f_50126_)
                    || state.m_60713_(Blocks.f_50354_) || state.m_60713_(Blocks.f_50568_) || state.m_60713_(Blocks.f_50449_)) {
                return false;
            }
            // The foundation layer must already be solid existing ground, neither air nor a block
            // entity, with a sturdy top or a soft surface. For military, an obstacle block may
            // stand in.
            if (local.m_123342_() == 0) {
                if (state.m_155947_() || state.m_60800_(level, placed) < 0.0F
                        || state.m_60795_()
                        || (!state.m_60783_(level, placed, Direction.UP)
                                && !softSurface(state) && !(military && militaryObstacle(state)))) {
                    return false;
                }
                // An obstacle foundation passes if the block beneath it is supported, since the
                // obstacle itself need not have a sturdy top.
                if (!supported(level, placed) && !(military && militaryObstacle(state)
                        && supported(level, placed.m_7495_()))) {
                    return false;
                }
            } else if (!clearable(state, local.m_123342_() == 1)
                    && !(military && militaryObstacle(state) && !state.m_155947_()
                    && state.m_60800_(level, placed) >= 0.0F)) {
                return false;
            }
            // The ground layer also needs a non-air foundation below it; for military, an obstacle
            // there is allowed when the block under it is supported.
            if (local.m_123342_() == 1) {
                BlockPos foundation = placed.m_7495_();
                BlockState below = level.m_8055_(foundation);
                if (below.m_60795_() || (!supported(level, foundation)
                        && !(military && militaryObstacle(below) && supported(level, foundation.m_7495_())))) {
                    return false;
                }
            }
        }
        // Military relies on its per-block checks alone; the other templates also scan a fixed
        // box.
        if (id.equals(MILITARY_ID)) {
            return true;
        }
        // The template's volume above ground must also be loaded, dry and clearable.
        int minX = extractionPad ? 8 : 0;
        // The box spans local x 8–11 and z 2–8 for the cache pad, otherwise x 0–5 for flare or 0–6
        // for gunfire with z 0–7, over layers 1–4. For example, gunfire samples 7 × 8 × 4 = 224
        // positions, each projected through the same rotation.
        int maxX = extractionPad ? 11 : id.equals(FLARE_ID) ? 5 : 6;
        int minZ = extractionPad ? 2 : 0;
        int maxZ = extractionPad ? 8 : 7;
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = 1; y <= 4; y++) {
                    BlockPos sample = base.m_121955_(StructureTemplate.m_74563_(settings,
                            new BlockPos(x, y, z)));
                    if (!level.m_46749_(sample)) {
                        return false;
                    }
                    BlockState state = level.m_8055_(sample);
                    if (!state.m_60819_().m_76178_() || !clearable(state, y == 1)) {
                        return false;
                    }
                    // A soft surface on the ground layer still needs support below it.
                    if (y == 1 && softSurface(state) && !supported(level, sample)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Reads only the pos triple of each entry in the template's blocks list (compound entries,
     * each holding an int list), so palette and state data are ignored.
     */
    private static List<BlockPos> loadPositions(String name) {
        try (InputStream input = EncounterScenery.class.getResourceAsStream(
                "/data/lazarusevents/structures/" + name + ".nbt")) {
            if (input == null) {
                throw new IllegalStateException("Missing " + name + ".nbt");
            }
            CompoundTag template = NbtIo.m_128939_(input);
            ListTag blocks = template.m_128437_("blocks", 10);
            List<BlockPos> positions = new ArrayList<>(blocks.size());
            for (int i = 0; i < blocks.size(); i++) {
                ListTag pos = blocks.m_128728_(i).m_128437_("pos", 3);
                positions.add(new BlockPos(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)));
            }
            // Returns an unmodifiable copy, since these lists are shared static state read by
            // every validation.
            return List.copyOf(positions);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not load " + name + ".nbt", exception);
        }
    }
}
