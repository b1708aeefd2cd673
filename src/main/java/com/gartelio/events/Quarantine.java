/*
 * Builds a military quarantine encounter in and around a room, then drives it on later ticks.
 * place() first needs a stash barrel from GasZone, then furnishes the infirmary with a lectern,
 * beds, a leaking barrel, litter and zombies. It wires each outdoor opening with barbed wire
 * between barriers and, when streetDoor finds an exit, builds a fenced staging pen laid out in the
 * door-relative coordinates of Frame. The returned tag holds the packed leak and radio positions
 * that tick() and chatter() later read from each stored encounter. tick() plays the radio lines
 * and marks the encounter cleared once its zombies, seen alive earlier, are gone while players are
 * near.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.NpcApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

/**
 * Military quarantine encounter: an infirmary room full of infected, its outside openings wired
 * shut, and a fenced staging area in front of its street door.
 */
final class Quarantine {

    /**
     * Encounter type string; tick() only handles encounters whose type equals this.
     */
    static final String TYPE = "military_quarantine";
    /**
     * Reason id passed with the reputation change when a quarantine is cleared.
     */
    private static final ResourceLocation CLEARED = ApiSupport.id("quarantine_cleared");

    /**
     * Key for the leaking barrel's position, stored as a packed long by infirmary().
     */
    static final String LEAK = "Leak";
    /**
     * Key for the radio's packed position; chatter() does nothing for encounters without it.
     */
    static final String RADIO = "Radio";
    /**
     * Set by tick() while the encounter's actors are still found alive. Clearing requires it, so
     * an encounter is never marked cleared before its zombies have been seen at least once.
     */
    private static final String SEEN = "SeenAlive";
    /**
     * Once true, tick() skips the clearing checks but still runs the chatter.
     */
    private static final String DONE = "Cleared";
    /** Radio chatter: index of the next line and time of the last broadcast. */
    private static final String CHATTER = "Chatter";
    /**
     * Read with a default of 0 when absent, so the first broadcast is allowed as soon as game time
     * reaches CHATTER_TICKS.
     */
    private static final String LAST_CHATTER = "LastChatter";
    /** Chatter cadence: at most one broadcast per 15 seconds. */
    private static final long CHATTER_TICKS = 300;

    /**
     * Distance outward, in Frame's k units, of the pen's far fence row, which holds the gate.
     */
    private static final int FENCE = 7;
    /**
     * Sideways offset of the pen's two side fences, so the pen spans j from -6 to 6, thirteen
     * blocks wide.
     */
    private static final int HALF = 6;

    /**
     * Holds only static members; never instantiated.
     */
    private Quarantine() {
    }

    /** Builds the infirmary, wires the outside openings and stages the area at the street door. */
    static CompoundTag place(ServerLevel level, BuildingHideout.Room room, int tier, UUID id) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // If no stash barrel can be placed, the whole encounter is abandoned before anything else
        // here is built.
        BlockPos stash = GasZone.barrel(level, room, "weaponairdrop" + tier);
        if (stash == null) {
            return null;
        }
        // With a 40% chance, the barrel's last slot is overwritten with either a gas mask helmet
        // or two filters, picked by a coin flip.
        if (level.m_7702_(stash) instanceof Container container && random.nextFloat() < 0.4F) {
            container.m_6836_(container.m_6643_() - 1, random.nextBoolean()
                    ? ApiSupport.stack("apocalypsenow:gas_mask_helmet_helmet", 1)
                    : ApiSupport.stack(GasZone.FILTER.toString(), 2));
        }
        CompoundTag data = new CompoundTag();
        // Set copy for fast contains checks in outward(), bed() and Frame.
        Set<BlockPos> cells = new HashSet<>(room.cells());
        List<Mob> actors = new ArrayList<>();
        infirmary(level, room, cells, stash, data, actors, id);
        Door door = streetDoor(level, room);
        BlockState wire = ApiSupport.state("apocalypsenow:barbed_wire", Blocks.f_50033_.m_49966_());
        BlockState barrier = ApiSupport.state("apocalypsenow:concrete_barrier", Blocks.f_50609_.m_49966_());
        // Openings with no room cell behind them, the street door itself and openings that are not
        // outdoors are skipped, so doorways into the rest of the building stay open.
        for (BlockPos opening : room.openings()) {
            Direction out = outward(opening, cells);
            if (out == null || (door != null && opening.equals(door.at()))
                    || !outdoors(level, opening)) {
                continue;
            }
            BuildingHideout.put(level, opening, wire);
            // Barriers go on the two sideways neighbours of the wired opening, facing outward, and
            // only where that neighbour is not a room cell.
            for (Direction side : new Direction[]{out.m_122427_(), out.m_122428_()}) {
                if (!cells.contains(opening.m_121945_(side))) {
                    BuildingHideout.put(level, opening.m_121945_(side), facing(barrier, out));
                }
            }
        }
        // Without a street door, no staging area is built, and the encounter then rests only on
        // the infirmary.
        if (door != null) {
            staging(level, new Frame(door.at(), door.out(), cells), tier, data, actors, id);
        }
        // Null when no zombie spawned, so the caller gets no data even though the blocks above are
        // already placed.
        return actors.isEmpty() ? null : data;
    }

    /** A way out of the room and the direction pointing outside. */
    record Door(BlockPos at, Direction out) {
    }

    /**
     * Prefers a real door block next to a room cell whose next two blocks outward are outdoors.
     * Failing that, it takes the first room opening that is itself outdoors and has an outdoor
     * block beyond it. Returns null when neither pass matches.
     */
    static Door streetDoor(ServerLevel level, BuildingHideout.Room room) {
        Set<BlockPos> cells = new HashSet<>(room.cells());
        for (BlockPos cell : room.cells()) {
            for (Direction out : Direction.Plane.HORIZONTAL) {
                BlockPos door = cell.m_121945_(out);
                // The door block itself need not be outdoors, only the two positions beyond it, so
                // a door set in a roofed wall still qualifies.
                if (!(level.m_8055_(door).m_60734_() instanceof DoorBlock)
                        || !outdoors(level, door.m_121945_(out))
                        || !outdoors(level, door.m_5484_(out, 2))) {
                    continue;
                }
                return new Door(door, out);
            }
        }
        for (BlockPos opening : room.openings()) {
            Direction out = outward(opening, cells);
            if (out != null && outdoors(level, opening) && outdoors(level, opening.m_121945_(out))) {
                return new Door(opening, out);
            }
        }
        return null;
    }

    /** True when the cell is at or above the surface, or the 24 blocks above it are air. */
    static boolean outdoors(ServerLevel level, BlockPos pos) {
        // Heightmap ignoring leaves: a position at or above the highest motion-blocking block
        // counts as outdoors even under tree canopy.
        if (pos.m_123342_() >= level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_())) {
            return true;
        }
        // Below the surface, only the 24 blocks directly above are checked. A ceiling 30 blocks up
        // therefore still counts as open sky, while any non-air block within 24 makes the position
        // indoors.
        for (int dy = 1; dy <= 24; dy++) {
            if (!level.m_8055_(pos.m_6630_(dy)).m_60795_()) {
                return false;
            }
        }
        return true;
    }

    /** Removes loose, non-structural blocks in and around the room, emptying containers first. */
    static void clear(ServerLevel level, BuildingHideout.Room room) {
        // Neighbourhoods of adjacent cells overlap, so each position is processed once; the scan
        // covers each cell's row and the row above, one block out horizontally.
        Set<BlockPos> seen = new HashSet<>();
        for (BlockPos cell : room.cells()) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dy = 0; dy <= 1; dy++) {
                        BlockPos pos = cell.m_7918_(dx, dy, dz);
                        // Openings are left alone, so doors and passages found by the room survive
                        // clearing.
                        if (!seen.add(pos) || room.openings().contains(pos)) {
                            continue;
                        }
                        BlockState state = level.m_8055_(pos);
                        // Fluid-holding positions are skipped, so water and lava are never
                        // replaced with air.
                        if (state.m_60795_() || !level.m_6425_(pos).m_76178_()
                                || keep(level, pos, state)) {
                            continue;
                        }
                        // Containers are emptied before removal so their items are not left behind
                        // in the world.
                        if (level.m_7702_(pos) instanceof Container container) {
                            container.m_6211_();
                        }
                        // Flag 2 sends the change to clients without notifying neighbouring
                        // blocks.
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                    }
                }
            }
        }
    }

    /**
     * Anything with a block entity is never kept, even if solid. Otherwise, solid-rendering and
     * light-emitting blocks are kept, along with doors, bars, stairs, slabs, trapdoors, ladders,
     * fences and walls.
     */
    private static boolean keep(ServerLevel level, BlockPos pos, BlockState state) {
        Block block = state.m_60734_();
        if (level.m_7702_(pos) != null) {
            return false;
        }
        return state.m_60838_(level, pos) || state.getLightEmission(level, pos) > 0
                || block instanceof DoorBlock || block instanceof IronBarsBlock
                || block instanceof StairBlock || block instanceof SlabBlock
                || block instanceof TrapDoorBlock || block instanceof LadderBlock
                || block instanceof FenceBlock || block instanceof WallBlock;
    }

    /**
     * Sets the facing property when the state has it, and returns the state unchanged otherwise,
     * so it is harmless for blocks without a facing.
     */
    static BlockState facing(BlockState state, Direction direction) {
        return state.m_61138_(BlockStateProperties.f_61374_)
                ? state.m_61124_(BlockStateProperties.f_61374_, direction) : state;
    }

    /** A lectern log, up to three beds, a leaking toxic barrel, litter and infected in hazmat suits. */
    private static void infirmary(ServerLevel level, BuildingHideout.Room room, Set<BlockPos> cells,
                                 BlockPos stash, CompoundTag data, List<Mob> actors, UUID id) {
        // Wall spots, minus the stash barrel, are shuffled. The first becomes the lectern, and
        // later spots are tried as bed heads until three beds fit.
        ThreadLocalRandom random = ThreadLocalRandom.current();
        BuildingHideout.Cells layout = BuildingHideout.cells(level, room);
        List<BlockPos> walls = new ArrayList<>(layout.walls());
        walls.remove(stash);
        Collections.shuffle(walls, random);
        if (!walls.isEmpty()) {
            log(level, walls.remove(0));
        }
        int beds = 0;
        for (BlockPos head : walls) {
            if (beds < 3 && bed(level, head, cells)) {
                beds++;
            }
        }
        // One leaking barrel on the floor, then paper litter and shrouds.
        List<BlockPos> floor = new ArrayList<>(
                layout.free().isEmpty() ? room.cells() : layout.free());
        // Only passable floor is used; the first shuffled spot gets the leak barrel and the next
        // five get three paper piles and two shrouds.
        floor.removeIf(pos -> !BuildingHideout.passable(level, pos));
        Collections.shuffle(floor, random);
        if (!floor.isEmpty()) {
            BlockPos leak = floor.remove(0);
            level.m_7731_(leak, ApiSupport.state(
                    "apocalypsenow:toxic_waste_barrel", Blocks.f_50503_.m_49966_()), 3);
            data.m_128356_(LEAK, leak.m_121878_());
        }
        BlockState paper = ApiSupport.state("apocalypsenow:paperstrash", Blocks.f_50336_.m_49966_());
        BlockState shroud = ApiSupport.state("apocalypsenow:corpsecloth", Blocks.f_50336_.m_49966_());
        for (int i = 0; i < 5 && !floor.isEmpty(); i++) {
            BuildingHideout.put(level, floor.remove(0), i < 3 ? paper : shroud);
        }
        // Spawn spots need two passable blocks of headroom.
        List<BlockPos> spawns = new ArrayList<>(
                layout.free().isEmpty() ? room.cells() : layout.free());
        // Spawn spots are recomputed from the layout and need the block above passable too, so a
        // zombie has two blocks of room.
        spawns.removeIf(pos -> !BuildingHideout.passable(level, pos)
                || !BuildingHideout.passable(level, pos.m_7494_()));
        Collections.shuffle(spawns, random);
        // Two or three hazmat zombies and one or two patients are spawned, three to five in all,
        // fewer if spots run out.
        int hazmat = 2 + random.nextInt(2);
        int patients = 1 + random.nextInt(2);
        for (BlockPos at : spawns) {
            if (hazmat + patients == 0) {
                break;
            }
            // A failed spawn consumes nothing, so the next spot is tried for the same zombie.
            if (GartelioEvents.spawn(level, at, "minecraft:zombie", id, true)
                    instanceof Mob zombie) {
                if (hazmat-- > 0) {
                    MilitaryCollapse.equip(zombie, EquipmentSlot.HEAD, "apocalypsenow:hazmat_suit_helmet");
                    MilitaryCollapse.equip(zombie, EquipmentSlot.CHEST, "apocalypsenow:hazmat_suit_chestplate");
                    MilitaryCollapse.equip(zombie, EquipmentSlot.LEGS, "apocalypsenow:hazmat_suit_leggings");
                    MilitaryCollapse.equip(zombie, EquipmentSlot.FEET, "apocalypsenow:hazmat_suit_boots");
                } else {
                    // The post-decrement has just taken hazmat to -1. Resetting it to 0 keeps the
                    // stop test exact: with hazmat 2 and patients 1, the third spawn leaves 0 + 0
                    // and the loop ends.
                    hazmat = 0;
                    patients--;
                }
                actors.add(zombie);
            }
        }
    }

    /**
     * Positions relative to the street door: k blocks outward, j blocks to the side. Cells of
     * the room itself are never used.
     */
    private record Frame(BlockPos door, Direction out, Set<BlockPos> cells) {

        /** Ground position k out and j to the side, searching up to two blocks up or down. */
        BlockPos at(ServerLevel level, int k, int j) {
            // k of 0 or less would be at or behind the door line, so those offsets yield no
            // position.
            if (k <= 0) {
                return null;
            }
            // j is measured toward the clockwise side of the outward direction, so negative j lies
            // on the other side.
            BlockPos base = door.m_5484_(out, k).m_5484_(out.m_122427_(), j);
            // Heights are tried nearest first (0, +1, -1, +2, -2). A position must be outside the
            // room, loaded, outdoors, passable with headroom, and stand on a block with a sturdy
            // top face.
            for (int dy : new int[]{0, 1, -1, 2, -2}) {
                BlockPos pos = base.m_6630_(dy);
                if (!cells.contains(pos) && level.m_46749_(pos) && outdoors(level, pos)
                        && BuildingHideout.passable(level, pos)
                        && BuildingHideout.passable(level, pos.m_7494_())
                        && level.m_8055_(pos.m_7495_())
                                .m_60783_(level, pos.m_7495_(), Direction.UP)) {
                    return pos;
                }
            }
            return null;
        }

        /**
         * Returns the placed position, or null when no ground was found at that offset.
         */
        BlockPos put(ServerLevel level, int k, int j, BlockState state) {
            BlockPos pos = at(level, k, j);
            if (pos != null) {
                level.m_7731_(pos, facing(state, out), 3);
            }
            return pos;
        }

        /** Stacks the states upward from the ground position; stops at a blocked cell. */
        List<BlockPos> stack(ServerLevel level, int k, int j, BlockState... states) {
            List<BlockPos> placed = new ArrayList<>();
            BlockPos pos = at(level, k, j);
            // The first state goes on the found ground spot. Each later state goes one block
            // higher and only if that block is passable, so a three-part fence post is cut short
            // under an obstruction.
            for (int i = 0; pos != null && i < states.length; i++, pos = pos.m_7494_()) {
                if (i > 0 && !BuildingHideout.passable(level, pos)) {
                    break;
                }
                level.m_7731_(pos, facing(states[i], out), 3);
                placed.add(pos);
            }
            return placed;
        }
    }

    private static void staging(ServerLevel level, Frame frame, int tier, CompoundTag data,
                                List<Mob> actors, UUID id) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        BlockState fence = ApiSupport.state("apocalypsenow:wire_fence", Blocks.f_50183_.m_49966_());
        BlockState sandbagWall = ApiSupport.state("apocalypsenow:sandbagbarrier", Blocks.f_50613_.m_49966_());
        BlockState sandbags = ApiSupport.state("apocalypsenow:sandbags", Blocks.f_50406_.m_49966_());
        BlockState wire = ApiSupport.state("apocalypsenow:barbed_wire", Blocks.f_50033_.m_49966_());
        BlockState toxic = ApiSupport.state("apocalypsenow:toxic_waste_barrel", Blocks.f_50503_.m_49966_());
        BlockState jersey = ApiSupport.state("apocalypsenow:concrete_barrier", Blocks.f_50609_.m_49966_());
        BlockState lined = ApiSupport.state("apocalypsenow:lined_concrete_barrier", jersey);
        BlockState crate = ApiSupport.state("apocalypsenow:military_crate", Blocks.f_50618_.m_49966_());
        BlockState lantern = Blocks.f_50681_.m_49966_();
        BlockState pole = Blocks.f_50479_.m_49966_();

        List<BlockPos> fences = new ArrayList<>();
        List<BlockPos> roof = new ArrayList<>();
        // One side fence (j = 6 or j = -6) gets a breach two blocks long, starting 2 to 4 blocks
        // out.
        int breachSide = random.nextBoolean() ? HALF : -HALF;
        int breachAt = 2 + random.nextInt(3);
        // The fence path runs out along one side (k 1 to 6), across the far row (j -6 to 6), and
        // back along the other side. That makes 25 spots with each far corner visited once.
        List<int[]> line = new ArrayList<>();
        for (int k = 1; k < FENCE; k++) {
            line.add(new int[]{k, -HALF});
        }
        for (int j = -HALF; j <= HALF; j++) {
            line.add(new int[]{FENCE, j});
        }
        for (int k = HALF; k >= 1; k--) {
            line.add(new int[]{k, HALF});
        }
        for (int[] spot : line) {
            int k = spot[0], j = spot[1];
            // The five middle spots of the far row form the gate. The centre stays open and the
            // four around it get two-high sandbag walls.
            if (k == FENCE && Math.abs(j) <= 2) {
                if (j != 0) {
                    frame.stack(level, k, j, sandbagWall, sandbagWall); // gate walls
                }
                continue;
            }
            // The breach gets sandbags in the fence line and barbed wire one block further out to
            // the side.
            if (j == breachSide && (k == breachAt || k == breachAt + 1)) {
                frame.put(level, k, j, sandbags);
                frame.put(level, k, j + Integer.signum(j), wire);
                continue;
            }
            // Posts are the far corners, the far row at |j| = 3 and the side ends next to the
            // door; they are topped with a lantern instead of wire.
            boolean post = (k == FENCE && (Math.abs(j) == HALF || Math.abs(j) == 3))
                    || (k == 1 && Math.abs(j) == HALF);
            List<BlockPos> placed = frame.stack(level, k, j, fence, fence, post ? lantern : wire);
            // Only the lower two fence blocks are recorded, so only those are refreshed at the
            // end.
            fences.addAll(placed.subList(0, Math.min(2, placed.size())));
        }
        // Concrete barriers in front of the gate.
        for (int j = -1; j <= 1; j++) {
            // Barriers stand two blocks beyond the gate, with the lined variant in the centre.
            frame.put(level, 9, j, j == 0 ? lined : jersey);
        }
        // Warning signs.
        int facing = RotationSegment.m_245225_(frame.out());
        signAt(level, frame, FENCE + 1, -4, facing, "QUARANTINE", "AUTHORIZED", "PERSONNEL ONLY", "- US ARMY -");
        signAt(level, frame, FENCE + 1, 4, facing, "BIOHAZARD", "LETHAL FORCE", "AUTHORIZED", "ZONE 4");
        signAt(level, frame, 4, -1, facing, "DECON", "REQUIRED", "BEYOND", "THIS POINT");
        // Decon tent: replaced floor, poles at the sides, roof three blocks up.
        for (int k = 1; k <= 3; k++) {
            for (int j = -3; j <= 3; j++) {
                BlockPos ground = frame.at(level, k, j);
                if (ground == null) {
                    continue;
                }
                if (level.m_8055_(ground.m_7495_()).m_60838_(level, ground.m_7495_())) {
                    level.m_7731_(ground.m_7495_(), Blocks.f_50498_.m_49966_(), 3);
                }
                if (Math.abs(j) == 3 && k != 2) {
                    frame.stack(level, k, j, pole, pole, pole);
                }
                // Roof positions are only collected here. Placing the roof now would put a block
                // three above each tent cell, making outdoors() false and leaving later Frame
                // lookups there without ground.
                roof.add(ground.m_6630_(3));
            }
        }
        // Cauldrons, a toxic barrel and a bed.
        frame.put(level, 1, -2, Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 3));
        frame.put(level, 1, 2, Blocks.f_152476_.m_49966_().m_61124_(LayeredCauldronBlock.f_153514_, 2));
        frame.put(level, 2, -2, toxic);
        BlockPos head = frame.at(level, 2, 2);
        BlockPos foot = frame.at(level, 3, 2);
        // The bed is placed only when head and foot were found at the same height and directly
        // adjacent, with the head toward the door.
        if (foot != null && head != null && head.equals(foot.m_121945_(frame.out().m_122424_()))) {
            BlockState bed = Blocks.f_50066_.m_49966_()
                    .m_61124_(BedBlock.f_54117_, frame.out().m_122424_());
            level.m_7731_(foot, bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT), 3);
            level.m_7731_(head, bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
        }
        // A box of worn gas masks.
        BlockPos masks = frame.put(level, 3, -2, Blocks.f_50618_.m_49966_());
        if (masks != null && level.m_7702_(masks) instanceof Container box) {
            // The loop bound is re-rolled on every pass, so it stops after two or three masks,
            // placed in slots 0, 3 and 6.
            for (int i = 0; i < 2 + random.nextInt(2); i++) {
                ItemStack spent = ApiSupport.stack("apocalypsenow:gas_mask_helmet_helmet", 1);
                if (spent.m_41763_()) {
                    // Damageable masks are set to their maximum damage minus 4 to 11, so each is
                    // nearly worn out.
                    spent.m_41721_(spent.m_41776_() - 4 - random.nextInt(8));
                }
                box.m_6836_(i * 3, spent);
            }
        }
        // Body bags.
        BlockState bag = ApiSupport.state("apocalypsenow:corpsesack", Blocks.f_50109_.m_49966_());
        int[][] bags = {{5, 2}, {5, 3}, {5, 4}, {6, 2}, {6, 3}};
        // The bound is re-rolled each pass and never exceeds 5, the length of the bags table, so
        // three to five bags are placed.
        for (int i = 0; i < 3 + random.nextInt(3); i++) {
            BlockPos at = frame.at(level, bags[i][0], bags[i][1]);
            if (at != null) {
                level.m_7731_(at, facing(bag, frame.out().m_122427_()), 3);
            }
        }
        // Radio on a crate; its position is remembered for the chatter.
        List<BlockPos> radioPost = frame.stack(level, 4, -4, crate,
                ApiSupport.state("apocalypsenow:military_communication_radio",
                        Blocks.f_50065_.m_49966_()));
        // Stores the highest block placed. If only the crate fit, that is the crate's position.
        if (!radioPost.isEmpty()) {
            data.m_128356_(RADIO, radioPost.get(radioPost.size() - 1).m_121878_());
        }
        // Spare crates.
        frame.put(level, 6, -4, crate);
        frame.stack(level, 6, -5, crate, crate);
        // Sandbags and a fallen soldier's chest.
        frame.put(level, 5, -5, sandbags);
        // The fallen soldier's chest stands beside the sandbags, near the radio crate.
        BlockPos gear = frame.at(level, 5, -4);
        if (gear != null) {
            fallenSoldier(level, gear, tier);
        }
        // Infected soldiers at their posts.
        int[][] posts = {{5, 0}, {6, -2}, {6, 1}};
        // The bound stays within the three posts, so two or three soldiers are attempted; posts
        // without ground are skipped.
        for (int i = 0; i < 2 + random.nextInt(2); i++) {
            BlockPos at = frame.at(level, posts[i][0], posts[i][1]);
            if (at == null) {
                continue;
            }
            if (GartelioEvents.spawn(level, at, "minecraft:zombie", id, true)
                    instanceof Mob soldier) {
                MilitaryCollapse.equip(soldier, EquipmentSlot.HEAD, "apocalypsenow:gas_mask_helmet_helmet");
                MilitaryCollapse.equip(soldier, EquipmentSlot.CHEST, "apocalypsenow:military_bulletprooft_vest_chestplate");
                MilitaryCollapse.equip(soldier, EquipmentSlot.LEGS, "apocalypsenow:usa_armor_leggings");
                actors.add(soldier);
            }
        }
        // Tent roof, then refresh the fence shapes against their neighbours.
        for (BlockPos pos : roof) {
            // Only air is replaced, so the roof never overwrites poles or anything else placed
            // here.
            if (level.m_8055_(pos).m_60795_()) {
                level.m_7731_(pos, Blocks.f_50041_.m_49966_(), 3);
            }
        }
        for (BlockPos pos : fences) {
            // Fence shapes are recomputed after every neighbour is in place, so connections match
            // the final layout.
            level.m_7731_(pos, Block.m_49931_(level.m_8055_(pos), level, pos), 3);
        }
    }

    /** Places a sign at (k, j) if there is ground for it. */
    private static void signAt(ServerLevel level, Frame frame, int k, int j, int rotation,
                               String... lines) {
        BlockPos pos = frame.at(level, k, j);
        if (pos != null) {
            BuildingHideout.sign(level, pos, rotation, lines);
        }
    }

    /**
     * Places a bed with its head on this wall spot and its foot in a passable room cell. It needs
     * a non-passable block behind the head, so the headboard rests against something. Returns
     * whether a bed was placed.
     */
    private static boolean bed(ServerLevel level, BlockPos head, Set<BlockPos> cells) {
        if (!BuildingHideout.passable(level, head)) {
            return false;
        }
        for (Direction in : Direction.Plane.HORIZONTAL) {
            BlockPos foot = head.m_121945_(in);
            if (cells.contains(foot) && BuildingHideout.passable(level, foot)
                    && !BuildingHideout.passable(level, head.m_121945_(in.m_122424_()))) {
                BlockState bed = Blocks.f_50066_.m_49966_().m_61124_(BedBlock.f_54117_, in.m_122424_());
                level.m_7731_(foot, bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT), 3);
                level.m_7731_(head, bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD), 3);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first horizontal direction whose opposite neighbour is a room cell, which points
     * away from the room. Returns null when the opening touches no cell.
     */
    private static Direction outward(BlockPos opening, Set<BlockPos> cells) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (cells.contains(opening.m_121945_(direction.m_122424_()))) {
                return direction;
            }
        }
        return null;
    }

    /** A chest with airdrop loot, if that table exists, and a helmet in its last slot. */
    private static void fallenSoldier(ServerLevel level, BlockPos pos, int tier) {
        level.m_7731_(pos, Blocks.f_50087_.m_49966_(), 3);
        // The loot table and helmet need the chest's block entity; without it the chest is left
        // empty.
        if (!(level.m_7702_(pos) instanceof RandomizableContainerBlockEntity chest)) {
            return;
        }
        ResourceLocation table =
                new ResourceLocation("dyairdrop", "chests/smallairdrop" + tier);
        // A table that resolves to the empty table is not applied, so a missing loot source leaves
        // the chest holding just the helmet.
        if (level.m_7654_().m_278653_().m_278676_(table) != LootTable.f_79105_) {
            chest.m_59626_(table, ThreadLocalRandom.current().nextLong());
        }
        // The helmet goes in the last slot whether or not a loot table was set.
        chest.m_6836_(chest.m_6643_() - 1,
                ApiSupport.stack("apocalypsenow:usa_armor_helmet", 1));
    }

    /** A lectern holding one of the log books. */
    private static void log(ServerLevel level, BlockPos pos) {
        // Wall spots that are not passable get no lectern.
        if (!BuildingHideout.passable(level, pos)) {
            return;
        }
        BlockState lectern = Blocks.f_50624_.m_49966_();
        // The book is only added when the lectern was actually set; its text is a random entry of
        // LOGS.
        if (level.m_7731_(pos, lectern, 3)) {
            LecternBlock.m_269125_(null, level, pos, lectern,
                    MilitaryCollapse.written(LOGS.get(ThreadLocalRandom.current().nextInt(LOGS.size()))));
        }
    }

    /**
     * Runs the radio chatter, and marks a quarantine cleared once its infected, seen alive
     * before, are gone while players are near; those players gain military reputation.
     */
    static void tick(ServerLevel level, EventData data) {
        // Game time is shared by every encounter handled in this pass.
        long now = level.m_46467_();
        for (EventData.Encounter encounter : data.encounters) {
            if (!TYPE.equals(encounter.type) || !level.m_46749_(encounter.pos)) {
                continue;
            }
            // Chatter runs before the cleared check, so a cleared site keeps broadcasting.
            chatter(level, encounter, now);
            if (encounter.data.m_128471_(DONE)) {
                continue;
            }
            Vec3 center = Vec3.m_82512_(encounter.pos);
            // Non-spectator players within 32 blocks (1024 is 32 squared) of the encounter's
            // position.
            List<ServerPlayer> present = level.m_6907_().stream()
                    .filter(player -> !player.m_5833_() && player.m_20238_(center) < 1024.0)
                    .toList();
            if (present.isEmpty()) {
                continue;
            }
            // Any of this encounter's actors within 40 blocks means it is still live; SEEN is set
            // and clearing waits.
            if (!ApiSupport.actors(level, encounter.id, center, 40.0).isEmpty()) {
                encounter.data.m_128379_(SEEN, true);
                continue;
            }
            // No live actors without a prior sighting does not clear the encounter, for example
            // when its zombies never spawned.
            if (!encounter.data.m_128471_(SEEN)) {
                continue;
            }
            encounter.data.m_128379_(DONE, true);
            // Marks the saved data dirty so the cleared flag is written.
            data.m_77762_();
            for (ServerPlayer player : present) {
                // Each nearby player gains 2 military reputation, tagged with the encounter id.
                NpcApi.adjustReputation(player, "military", 2, CLEARED, encounter.id);
                player.m_213846_(Component.m_237113_("Quarantine cleared. The military will hear of it.")
                        .m_130938_(s -> s.m_178520_(0xD4C068)));
            }
        }
    }

    /**
     * Sends the next radio line to players within 12 blocks of the radio, at most once per
     * chatter interval.
     *
     * @return whether a broadcast was sent
     */
    static boolean chatter(ServerLevel level, EventData.Encounter encounter, long now) {
        // Encounters without a radio, or whose last broadcast is under CHATTER_TICKS old, return
        // at once.
        if (!encounter.data.m_128441_(RADIO)
                || now - encounter.data.m_128454_(LAST_CHATTER) < CHATTER_TICKS) {
            return false;
        }
        BlockPos radio = BlockPos.m_122022_(encounter.data.m_128454_(RADIO));
        // Non-spectator players within 12 blocks of the radio (144 is 12 squared).
        List<ServerPlayer> near = level.m_6907_().stream()
                .filter(player -> !player.m_5833_()
                        && player.m_20238_(Vec3.m_82512_(radio)) < 144.0)
                .toList();
        // With nobody near, neither the index nor the timestamp advances, so the next line waits
        // for a listener.
        if (near.isEmpty()) {
            return false;
        }
        int index = encounter.data.m_128451_(CHATTER);
        encounter.data.m_128405_(CHATTER, index + 1);
        encounter.data.m_128356_(LAST_CHATTER, now);
        level.m_5594_(null, radio, SoundEvents.f_12170_.m_203334_(),
                SoundSource.BLOCKS, 0.6F, 0.5F);
        for (ServerPlayer player : near) {
            player.m_213846_(GartelioEvents.radioText(
                    CHATTER_LINES.get(index % CHATTER_LINES.size()), radio));
        }
        return true;
    }

    /** Radio lines, played in order and repeating. */
    static final List<String> CHATTER_LINES = List.of(
            "...Containment Unit 4, respond. Do not open the doors. Repeat, do not open the doors...",
            "...decon is down, I say again, decon is down. Anyone outside the wire, fall back...",
            "...perimeter breached, the fence is down. All units, fall back to the evac point...",
            "...if anyone hears this, the patients are not sick anymore. They are hungry...",
            "...Zone 4 command to any station. Quarantine has failed. Requesting... (static)");

    /** Log book texts for the lectern. */
    static final List<String[]> LOGS = List.of(
            new String[]{"Quarantine Log, Day 19", "Cpl. Reyes",
                    "Sealed the block at 0600. Forty civilians inside, hazmat team of six. "
                            + "Orders: nobody in, nobody out.",
                    "The vents started hissing at noon. Two of the team tore their masks off. "
                            + "They weren't coughing. They were laughing."},
            new String[]{"Containment Notes", "Dr. Amsel, attached",
                    "The agent is airborne in enclosed spaces and settles low. Filters last "
                            + "minutes, not hours. Request more cartridges.",
                    "Cartridges denied. Command says the quarantine is a success. I am writing "
                            + "this through a cracked visor."},
            new String[]{"Last Entry", "Pvt. Okafor",
                    "Sarge locked the doors from outside and strung the wire. We're still in "
                            + "here. The suits don't stop the bites.",
                    "If you read this, the good gear is in the back. Bring a mask. Bring two."});
}
