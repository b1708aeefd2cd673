/*
 * Builds a smuggler hideout in a room found by BuildingHideout. place first requires at least five
 * wall cells and clears the room. gate then sets one door and bars every other side opening. zones
 * splits the cells into five bands along the room's longer side. Furniture, barrels, planks,
 * beams, cobwebs and slab bridges follow, and a shared taken set keeps each step off the walkway
 * and off earlier placements. Three or four looters are then spawned and ordered to guard the room
 * centre, and place reports success only if at least one spawned.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.ScenarioOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.storage.loot.LootTable;

final class SmugglerDen {
    static final String TYPE = "smuggler_den", GROUP = "smugglers";
    static final int MAX_CELLS = 80, REACH = 10;

    /**
     * Rooms with more than this many candidate exits in gate are rejected, since every exit after
     * the first is barred.
     */
    private static final int MAX_GAPS = 10;

    private SmugglerDen() {}

    static BuildingHideout.Room space(ServerLevel level, BlockPos origin) {
        return BuildingHideout.room(level, origin, MAX_CELLS, REACH);
    }

    /**
     * USES and USE_ENDS run in parallel: band i holds cells whose position t is at least the
     * previous bound and below USE_ENDS[i]. The last bound, 1.01, is above the largest t of 1.0,
     * so the scan in zones always stops inside the array. Example: t=0.5 passes 0.15 and 0.35 and
     * stops at 0.60, giving band 2, kitchen and camp.
     */
    private static final String[][] USES = {{"guard"}, {"workshop"}, {"kitchen", "camp"}, {"dorm"}, {"storage"}};
    private static final double[] USE_ENDS = {0.15, 0.35, 0.60, 0.80, 1.01};

    static boolean place(ServerLevel level, BuildingHideout.Room room, int tier, UUID id) {
        var rng = ThreadLocalRandom.current();
        // A room with fewer than five wall cells fails before anything in the level is changed.
        if (BuildingHideout.cells(level, room).walls().size() < 5) return false;
        Quarantine.clear(level, room);
        // gate can return null after Quarantine.clear has already run, so a rejected room is left
        // cleared but unfurnished.
        BlockPos gate = gate(level, room);
        if (gate == null) return false;
        Set<BlockPos> roomSet = new HashSet<>(room.cells());
        // interior is the room cell that minimises gate.m_123331_ against it; room.center() is
        // used only if the cell list is empty.
        BlockPos interior = room.cells().stream().min(Comparator.comparingDouble(gate::m_123331_)).orElse(room.center());
        List<BlockPos> path = HideoutLayout.walkway(level, room.cells(), interior, null);
        Set<BlockPos> taken = new HashSet<>();
        // Each walkway cell and its m_7494_ neighbour go into taken, which every later placement
        // step receives.
        for (BlockPos p : path) { taken.add(p); taken.add(p.m_7494_()); }

        List<List<BlockPos>> zones = zones(room, gate);
        for (int i = 0; i < USES.length; i++)
            for (String use : USES[i]) HideoutLayout.furnishOne(level, use, zones.get(i), taken, tier, GROUP);
        // Decor may go anywhere in the room, not just one band.
        HideoutLayout.furnishOne(level, "decor", room.cells(), taken, tier, GROUP);
        // Barrels go on free walls in the storage, dorm and kitchen bands. The storage barrel gets
        // no extra stack, so stock falls back to HostileLore.patch. The dorm barrel gets a stack
        // of 1 to 3, and the kitchen barrel gets either 1 to 2 or 2 to 4.
        stock(level, HideoutLayout.freeWall(level, taken, zones.get(4), roomSet), "weaponairdrop" + tier, null);
        stock(level, HideoutLayout.freeWall(level, taken, zones.get(3), roomSet), "medicalairdrop" + tier,
                ApiSupport.stack("apocalypsenow:cigarettes", 1 + rng.nextInt(3)));
        stock(level, HideoutLayout.freeWall(level, taken, zones.get(2), roomSet), "smallairdrop" + tier,
                rng.nextBoolean() ? ApiSupport.stack("apocalypsenow:alcohol", 1 + rng.nextInt(2))
                        : ApiSupport.stack("apocalypsenow:beer", 2 + rng.nextInt(3)));
        HideoutLayout.planks(level, zones.get(2));
        HideoutLayout.planks(level, zones.get(3));
        // beams, cobwebs and bridges run after furnishing, so their checks against taken see every
        // earlier placement.
        beams(level, room, taken);
        HideoutLayout.cobwebs(level, room, taken);
        bridges(level, room);

        List<BlockPos> spots = new ArrayList<>(room.cells());
        // A spawn spot must be untaken or on the walkway, and both it and its m_7494_ neighbour
        // must be passable. Walkway cells stay allowed even though they are in taken.
        spots.removeIf(p -> (taken.contains(p) && !path.contains(p)) || !BuildingHideout.passable(level, p) || !BuildingHideout.passable(level, p.m_7494_()));
        Collections.shuffle(spots, rng);
        List<Mob> spawned = new ArrayList<>();
        // count is 3 or 4 and is capped by the number of spots. A spawn result that is not a Mob
        // is skipped, so fewer guards can appear.
        int count = 3 + rng.nextInt(2);
        for (int i = 0; i < Math.min(count, spots.size()); i++)
            if (GartelioEvents.spawn(level, spots.get(i), "apocalypsenow:looter_" + (1 + rng.nextInt(5)), id, true) instanceof Mob mob) spawned.add(mob);
        for (Mob mob : spawned) ApiSupport.log("smuggler guard", NpcApi.assign(mob, new ScenarioAssignment(
                HostileHideouts.OWNER, id, ScenarioOrder.GUARD_AREA, GlobalPos.m_122643_(level.m_46472_(), room.center()), null, 8, 24 * 7 * 1000L, 4)));
        // Success means at least one guard exists, whatever the furnishing produced.
        return !spawned.isEmpty();
    }

    /**
     * Collects each horizontal neighbour of a room cell that lies outside the room and its
     * openings, is passable with a passable m_7494_ neighbour, and sits on a block that passes the
     * m_60783_ check for its upward face. The slots check skips duplicates. If there are no slots
     * or more than MAX_GAPS, it returns null without touching the level. The first slot gets a
     * door facing its outward direction, and every other slot gets bars in it and its m_7494_
     * neighbour. It returns the door's lower position.
     */
    static BlockPos gate(ServerLevel level, BuildingHideout.Room room) {
        Set<BlockPos> roomSet = new HashSet<>(room.cells());
        List<BlockPos> slots = new ArrayList<>();
        List<Direction> dirs = new ArrayList<>();
        for (BlockPos c : room.cells()) for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos outside = c.m_121945_(dir);
            if (!roomSet.contains(outside) && !room.openings().contains(outside) && !slots.contains(outside)
                    && BuildingHideout.passable(level, outside) && BuildingHideout.passable(level, outside.m_7494_())
                    && level.m_8055_(outside.m_7495_()).m_60783_(level, outside.m_7495_(), Direction.UP)) {
                slots.add(outside); dirs.add(dir);
            }
        }
        if (slots.isEmpty() || slots.size() > MAX_GAPS) return null;
        BlockState bars = Blocks.f_50183_.m_49966_();
        List<BlockPos> barred = new ArrayList<>();
        for (int i = 0; i < slots.size(); i++) {
            BlockPos bottom = slots.get(i);
            if (i == 0) {
                door(level, bottom, dirs.get(i));
            } else {
                level.m_7731_(bottom, bars, 3); level.m_7731_(bottom.m_7494_(), bars, 3);
                barred.add(bottom); barred.add(bottom.m_7494_());
            }
        }
        // Each barred cell is rewritten with the state Block.m_49931_ computes for it. This runs
        // as a second pass so that every bar exists before any is recomputed.
        for (BlockPos p : barred) level.m_7731_(p, Block.m_49931_(level.m_8055_(p), level, p), 3);
        return slots.get(0);
    }

    /**
     * Splits cells along the longer side of the bounding box, X on a tie, by a position t from 0
     * to 1. t is flipped when the gate is nearer the high end, so t=0 is the gate end (the low end
     * on a tie). Example: cells at x 0 to 10 with the gate at x 11 give gateAtHigh, and a cell at
     * x 3 has t=0.3, flipped to 0.7, which lands in band 3, dorm. A room one cell thick on its
     * longer side gives t=0 everywhere, so every cell lands in band 0.
     */
    static List<List<BlockPos>> zones(BuildingHideout.Room room, BlockPos gate) {
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : room.cells()) { minX = Math.min(minX, p.m_123341_()); maxX = Math.max(maxX, p.m_123341_()); minZ = Math.min(minZ, p.m_123343_()); maxZ = Math.max(maxZ, p.m_123343_()); }
        boolean alongX = maxX - minX >= maxZ - minZ;
        int lo = alongX ? minX : minZ, hi = alongX ? maxX : maxZ, gateAxis = alongX ? gate.m_123341_() : gate.m_123343_();
        boolean gateAtHigh = Math.abs(gateAxis - hi) < Math.abs(gateAxis - lo);
        List<List<BlockPos>> zones = new ArrayList<>();
        for (int i = 0; i < USES.length; i++) zones.add(new ArrayList<>());
        for (BlockPos p : room.cells()) {
            double t = hi == lo ? 0 : (double) ((alongX ? p.m_123341_() : p.m_123343_()) - lo) / (hi - lo);
            if (gateAtHigh) t = 1 - t;
            int z = 0;
            while (z < USES.length && t >= USE_ENDS[z]) z++;
            zones.get(z).add(p);
        }
        return zones;
    }

    /**
     * Uses the same long-side rule as zones. Where a cell's long-side coordinate is a multiple of
     * 4, it places a pillar across that side at roof, provided roof passes m_60795_, is untaken,
     * and p.m_6630_(3) is not passable. On multiples of 8 it also puts a lantern with f_153459_
     * true at the cell's m_7494_ neighbour, at most one per coordinate through lit, and marks it
     * taken. floorMod keeps negative coordinates on the same grid, so -8 gives 0.
     */
    private static void beams(ServerLevel level, BuildingHideout.Room room, Set<BlockPos> taken) {
        int minX = room.cells().stream().mapToInt(Vec3i::m_123341_).min().orElse(0);
        int maxX = room.cells().stream().mapToInt(Vec3i::m_123341_).max().orElse(0);
        int minZ = room.cells().stream().mapToInt(Vec3i::m_123343_).min().orElse(0);
        int maxZ = room.cells().stream().mapToInt(Vec3i::m_123343_).max().orElse(0);
        boolean alongX = maxX - minX >= maxZ - minZ;
        BlockState beam = Blocks.f_50005_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, alongX ? Direction.Axis.Z : Direction.Axis.X);
        Set<Integer> lit = new HashSet<>();
        for (BlockPos p : room.cells()) {
            int axis = alongX ? p.m_123341_() : p.m_123343_();
            if (Math.floorMod(axis, 4) != 0) continue;
            BlockPos roof = p.m_6630_(2);
            if (level.m_8055_(roof).m_60795_() && !taken.contains(roof) && !BuildingHideout.passable(level, p.m_6630_(3))) {
                level.m_7731_(roof, beam, 3);
                if (Math.floorMod(axis, 8) == 0 && !taken.contains(p) && level.m_8055_(p.m_7494_()).m_60795_() && lit.add(axis)) {
                    level.m_7731_(p.m_7494_(), Blocks.f_50681_.m_49966_().m_61124_(LanternBlock.f_153459_, true), 3);
                    taken.add(p.m_7494_());
                }
            }
        }
    }

    /**
     * Tries cells in random order and, from each, the four horizontal directions. It takes the
     * first crossing that shares no block with an earlier deck, builds at most two, and returns
     * the count. A parallel crossing from the dir.m_122427_() neighbour is added when it has the
     * same length and that neighbour is a room cell, which widens the deck to two.
     */
    static int bridges(ServerLevel level, BuildingHideout.Room room) {
        Set<BlockPos> roomSet = new HashSet<>(room.cells()), decked = new HashSet<>();
        BlockState deck = ApiSupport.state("minecraft:spruce_slab", Blocks.f_50399_.m_49966_())
                .m_61124_(SlabBlock.f_56353_, SlabType.TOP).m_61124_(SlabBlock.f_56354_, true);
        int built = 0;
        List<BlockPos> order = new ArrayList<>(room.cells());
        Collections.shuffle(order, ThreadLocalRandom.current());
        for (BlockPos start : order) {
            if (built >= 2) break;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                List<BlockPos> span = crossing(level, start, dir, roomSet);
                if (span.isEmpty() || span.stream().anyMatch(decked::contains)) continue;
                List<BlockPos> second = crossing(level, start.m_121945_(dir.m_122427_()), dir, roomSet);
                if (second.size() == span.size() && roomSet.contains(start.m_121945_(dir.m_122427_()))) span.addAll(second);
                for (BlockPos p : span) level.m_7731_(p, deck, 3);
                decked.addAll(span); built++; break;
            }
        }
        return built;
    }

    /**
     * Walks up to four cells along dir, and each must be passable with a passable m_7494_
     * neighbour. Blocks below matching Blocks.f_49990_ are collected as water. At the first other
     * block below, the walk returns the collected water only if that block passes the upward
     * m_60783_ check and the list is not empty. Example: water under steps 1 and 2 with a
     * qualifying block under step 3 gives two cells, while water under all four steps gives none.
     */
    private static List<BlockPos> crossing(ServerLevel level, BlockPos start, Direction dir, Set<BlockPos> roomSet) {
        List<BlockPos> water = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            BlockPos p = start.m_5484_(dir, i);
            if (!BuildingHideout.passable(level, p) || !BuildingHideout.passable(level, p.m_7494_())) return List.of();
            BlockState below = level.m_8055_(p.m_7495_());
            if (below.m_60713_(Blocks.f_49990_)) water.add(p.m_7495_());
            else return below.m_60783_(level, p.m_7495_(), Direction.UP) && !water.isEmpty() ? water : List.of();
        }
        return List.of();
    }

    /**
     * Falls back to Blocks.f_50484_ when the looked-up state lacks either door property, so both
     * properties can be set below. Both halves share the same facing.
     */
    private static void door(ServerLevel level, BlockPos bottom, Direction facing) {
        BlockState base = ApiSupport.state("apocalypsenow:military_door", Blocks.f_50484_.m_49966_());
        if (!base.m_61138_(DoorBlock.f_52730_) || !base.m_61138_(DoorBlock.f_52726_)) base = Blocks.f_50484_.m_49966_();
        base = base.m_61124_(DoorBlock.f_52726_, facing);
        level.m_7731_(bottom, base.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER), 3);
        level.m_7731_(bottom.m_7494_(), base.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER), 3);
    }

    /**
     * Does nothing if pos is null or not passable, if placing the barrel returns false, or if the
     * block entity is not a RandomizableContainerBlockEntity. The loot table is attached with a
     * random seed only when the server lookup does not return LootTable.f_79105_. extra, or
     * HostileLore.patch when extra is null, fills the last slot unless m_41619_ reports it empty.
     */
    private static void stock(ServerLevel level, BlockPos pos, String table, ItemStack extra) {
        if (pos == null || !BuildingHideout.passable(level, pos) || !level.m_7731_(pos, Blocks.f_50618_.m_49966_(), 3)) return;
        if (!(level.m_7702_(pos) instanceof RandomizableContainerBlockEntity barrel)) return;
        var id = new ResourceLocation("dyairdrop", "chests/" + table);
        if (level.m_7654_().m_278653_().m_278676_(id) != LootTable.f_79105_)
            barrel.m_59626_(id, ThreadLocalRandom.current().nextLong());
        ItemStack patch = extra != null ? extra : HostileLore.patch(level, pos);
        if (!patch.m_41619_()) barrel.m_6836_(barrel.m_6643_() - 1, patch);
    }

}
