/*
 * Builds a Hollow den inside a building room and later releases its prisoner. place needs a room
 * with at least five wall cells and a cage cell, rings the cage with f_50183_ blocks, furnishes
 * sub-rooms, and spawns one survivor tagged CAPTIVE with a WAIT assignment. It then decorates the
 * room and spawns two or three cannibal guards on GUARD_AREA around the room centre. A shared
 * taken set holds the cage, its m_7494_ cell and the barred sides, so furnishing and wall
 * decoration avoid them. HostileHideouts.tick calls free once the guards are gone; free finds
 * survivors carrying both the encounter tag and CAPTIVE, removes nearby f_50183_ blocks, drops the
 * tag and assignment, and hands each one to HavenRefuge.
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** The Hollow den: furnished rooms, one living prisoner in a barred cell, and a
 * small pack of Hollow guards. Clearing the pack frees the prisoner to the Haven. */
final class HollowDen {

    /**
     * Encounter type string that HostileHideouts.is, radio, label and tick compare against to
     * route den encounters here.
     */
    static final String TYPE = "hollow_den";
    /**
     * Tag marking the prisoner; HostileHideouts.tick leaves mobs with it out of its alive count,
     * so a caged survivor alone never keeps a den uncleared, and free removes it on release.
     */
    static final String CAPTIVE = "lazarusevents:captive";

    private HollowDen() {
    }

    /**
     * True when the level value modulo 24000 lies from 13000 to 22999; for example 37000 reduces
     * to 13000 and gives true, while 47000 reduces to 23000 and gives false.
     */
    static boolean night(ServerLevel level) {
        long clock = level.m_46468_() % 24000L;
        return clock >= 13000L && clock < 23000L;
    }

    static boolean place(ServerLevel level, BuildingHideout.Room room, UUID id) {
        var random = ThreadLocalRandom.current();
        // Rooms with fewer than five wall cells are rejected before any blocks are touched.
        if (BuildingHideout.cells(level, room).walls().size() < 5) {
            return false;
        }
        // Tier grows by one per ten whole 24000 periods and caps at 5; for example 480000 gives 20
        // periods, 20 / 10 = 2, so tier 3.
        int tier = Math.min(5, 1 + (int) (level.m_46468_() / 24000L) / 10);
        Quarantine.clear(level, room);
        var entries = HideoutLayout.entries(level, room);
        // cage: a wall-backed cell kept away from the entries
        BlockPos cage = BuildingHideout.cells(level, room).walls().stream()
                .filter(c -> walls(level, c) >= 2 && BuildingHideout.passable(level, c))
                .filter(c -> entries.stream().noneMatch(e -> e.m_123314_(c, 2.5)))
                .findFirst().orElse(null);
        // If no wall cell passed both filters, the den fails, although Quarantine.clear has
        // already run on the room.
        if (cage == null) {
            return false;
        }
        // The cage and its m_7494_ cell start the taken set that later placement steps must avoid.
        Set<BlockPos> taken = new HashSet<>(List.of(cage, cage.m_7494_()));
        // Each passable horizontal neighbour of the cage, and the m_7494_ cell of that neighbour,
        // gets the f_50183_ state; free later removes exactly this block type around the prisoner,
        // so the two must stay in step.
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos next = cage.m_121945_(side);
            if (BuildingHideout.passable(level, next)) {
                level.m_7731_(next, Blocks.f_50183_.m_49966_(), 3);
                level.m_7731_(next.m_7494_(), Blocks.f_50183_.m_49966_(), 3);
                taken.add(next);
            }
        }
        // the interior, furnished for the Hollow
        List<BuildingHideout.Room> home = HideoutLayout.rooms(level, room, 3);
        // taken is passed in so furnishing keeps off the cage and its bars.
        var furnish = HideoutLayout.furnish(level, home, tier, taken, "hollow");
        // the prisoner: a living survivor behind bars
        String living = "apocalypsenow:survivor_" + (1 + random.nextInt(8));
        if (GartelioEvents.spawn(level, cage, living, id, true) instanceof Mob survivor) {
            survivor.m_20049_(CAPTIVE);
            survivor.m_20331_(true); // keep her caged in place until rescued
            // WAIT at the cage cell, with the same 168000 duration that HostileHideouts uses as
            // GUARD_TICKS.
            ApiSupport.log("hollow captive", NpcApi.assign(survivor, new ScenarioAssignment(
                    HostileHideouts.OWNER, id, ScenarioOrder.WAIT,
                    GlobalPos.m_122643_(level.m_46472_(), cage),
                    null, 1, 168000L, 5)));
            // Gathers the cells of every furnished sub-room so decorations can be split between
            // them and the outer room.
            List<BlockPos> interior = new ArrayList<>();
            for (BuildingHideout.Room part : home) {
                interior.addAll(part.cells());
            }
            BuildingHideout.put(level, HideoutLayout.freeWall(level, taken, room.cells()), Blocks.f_50453_.m_49966_());
            BuildingHideout.put(level, HideoutLayout.freeWall(level, taken, interior), Blocks.f_50453_.m_49966_());
            BuildingHideout.put(level, HideoutLayout.freeWall(level, taken, room.cells()), Blocks.f_50310_.m_49966_());
            // Four candles alternate between areas: i = 0 and 2 go into the outer room, i = 1 and
            // 3 into the interior, each with a random f_152790_ value of 1 to 3.
            for (int i = 0; i < 4; i++) {
                BlockState candle = Blocks.f_152482_.m_49966_()
                        .m_61124_(CandleBlock.f_152790_, 1 + random.nextInt(3))
                        .m_61124_(CandleBlock.f_152791_, true);
                BuildingHideout.put(level, HideoutLayout.freeWall(level, taken, i % 2 == 0 ? room.cells() : interior), candle);
            }
            // one unlit campfire, nearest the room's center
            room.cells().stream()
                    .filter(cell -> !taken.contains(cell) && BuildingHideout.passable(level, cell))
                    .min(Comparator.comparingDouble(cell -> cell.m_123331_(room.center())))
                    .ifPresent(place -> {
                        level.m_7731_(place, Blocks.f_50683_.m_49966_()
                                .m_61124_(CampfireBlock.f_51227_, Boolean.FALSE), 3);
                        taken.add(place);
                    });
            // the Hollow guard pack, guarding the room's center
            List<BlockPos> stands = new ArrayList<>(furnish.standing());
            // Keeps the cage cell and any non-passable cell out of the guard spawn points.
            stands.removeIf(cell -> cell.equals(cage) || !BuildingHideout.passable(level, cell));
            Collections.shuffle(stands, random);
            List<Mob> guard = new ArrayList<>();
            // Two or three guards, capped by the number of spawn points; for example, count 3 with
            // only two points spawns two.
            for (int i = 0, count = 2 + random.nextInt(2); i < Math.min(count, stands.size()); i++) {
                if (GartelioEvents.spawn(level, stands.get(i), "apocalypsenow:cannibal", id, true) instanceof Mob mob) {
                    guard.add(mob);
                }
            }
            // At least one guard is required, because HostileHideouts.tick must see living hostile
            // occupants before it can ever count the den cleared.
            if (guard.isEmpty()) {
                return false;
            }
            for (Mob mob : guard) {
                // Guards hold the room centre rather than the cage, with the same 10 and 4
                // arguments as the other hideout guards.
                ApiSupport.log("hollow guard", NpcApi.assign(mob, new ScenarioAssignment(
                        HostileHideouts.OWNER, id, ScenarioOrder.GUARD_AREA,
                        GlobalPos.m_122643_(level.m_46472_(), room.center()),
                        null, 10, 168000L, 4)));
            }
            return true;
        }
        return false;
    }

    /**
     * Counts non-passable horizontal neighbours, 0 to 4; the cage filter needs at least 2.
     */
    private static int walls(ServerLevel level, BlockPos cell) {
        int count = 0;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (!BuildingHideout.passable(level, cell.m_121945_(side))) {
                count++;
            }
        }
        return count;
    }

    /** Rescue: open the cage, make the prisoner welcome, honor the rescuer. */
    static void free(ServerLevel level, BlockPos center, UUID id, ServerPlayer rescuer) {
        String tag = "lazarusevents:" + id;
        // Only mobs within 24 of the encounter position that carry both this encounter's tag and
        // CAPTIVE are released.
        for (Mob survivor : level.m_6443_(Mob.class, new AABB(center).m_82400_(24.0),
                mob -> mob.m_6084_() && mob.m_19880_().contains(tag) && mob.m_19880_().contains(CAPTIVE))) {
            // Scans the 3 by 2 by 3 box around the survivor, 18 positions, and clears only
            // f_50183_ blocks, which covers the bars that place set beside the cage.
            for (BlockPos bar : BlockPos.m_121940_(survivor.m_20183_().m_7918_(-1, 0, -1),
                    survivor.m_20183_().m_7918_(1, 1, 1))) {
                if (level.m_8055_(bar).m_60713_(Blocks.f_50183_)) {
                    level.m_7471_(bar, false);
                }
            }
            // Reverses the m_20331_(true) applied when the prisoner was spawned.
            survivor.m_20331_(false);
            survivor.m_20137_(CAPTIVE);
            // Drops the WAIT assignment registered under the same owner and encounter id.
            NpcApi.clearAssignment(survivor, HostileHideouts.OWNER, id);
            rescuer.m_213846_(Component.m_237113_("\"You came for me... "
                    + "I thought the Hollow would keep me forever.\"")
                    .m_130938_(style -> style.m_178520_(0x8FCB91)));
            // Runs after CAPTIVE is removed, so a repeated call of free cannot match this survivor
            // again.
            HavenRefuge.rescued(rescuer, survivor);
            HavenRefuge.sendOff(survivor);
        }
    }
}
