/*
 * Finds and fills gang hideouts inside existing roofed interiors near a player. find samples
 * loaded columns at random around the player, takes the first roofed floor cell in each column and
 * hands it to room, a bounded breadth-first flood over walkable roofed floor that records unroofed
 * floor next to it as openings. place then splits and furnishes the room through HideoutLayout,
 * sets a stash container on a free wall, a turf sign near the centre and cobwebs, and spawns three
 * or four looters ordered to guard the centre. passable, put and sign place blocks only into
 * passable cells.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.HostileGroups;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.ScenarioOrder;

import java.util.ArrayDeque;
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
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

/** Gang hideouts placed inside existing roofed building interiors: loot, guards and a turf sign. */
final class BuildingHideout {
    static final String TYPE = "gang_building_hideout";
    /**
     * Rooms with fewer flooded cells are rejected.
     */
    private static final int MIN_CELLS = 12;
    /**
     * The flood stops at this many cells, so a larger interior still qualifies with a partial cell
     * list.
     */
    private static final int MAX_CELLS = 160;
    /**
     * Limit on x and z distance from the start, so the flooded area is at most 25 by 25.
     */
    private static final int REACH = 12;
    private static final int MAX_OPENINGS = 12;
    /**
     * roofed() looks for a blocking block from 2 up to this many blocks above the floor.
     */
    private static final int CEILING = 6;

    /**
     * center is always one of cells; openings are unroofed floor cells bordering the flood and are
     * never in cells.
     */
    record Room(BlockPos center, List<BlockPos> cells, Set<BlockPos> openings) {}

    private BuildingHideout() {}

    static boolean passable(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_() && level.m_6425_(pos).m_76178_();
    }

    private static boolean floorCell(ServerLevel level, BlockPos pos) {
        // Needs a loaded position, two passable blocks for a standing mob, and a block below whose
        // upper face can be stood on.
        return level.m_46749_(pos) && passable(level, pos) && passable(level, pos.m_7494_())
                && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    private static boolean roofed(ServerLevel level, BlockPos pos) {
        // A cell that sees the sky is ruled out at once; otherwise the first blocking block 2 to
        // CEILING above counts as a roof, so a ceiling higher than 6 reads as unroofed.
        if (level.m_45527_(pos)) return false;
        for (int dy = 2; dy <= CEILING; dy++) if (!passable(level, pos.m_6630_(dy))) return true;
        return false;
    }

    /** A bounded horizontal interior search. It follows the walkable floor, not the building outline. */
    static Room room(ServerLevel level, BlockPos start) {
        return room(level, start, MAX_CELLS, REACH);
    }

    static Room room(ServerLevel level, BlockPos start, int maxCells, int reach) {
        // An outdoor or floorless start returns null without searching.
        if (!floorCell(level, start) || !roofed(level, start)) return null;
        List<BlockPos> cells = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        Set<BlockPos> openings = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start); seen.add(start);
        // Breadth-first order keeps the cells nearest the start when maxCells cuts the search
        // short.
        while (!queue.isEmpty() && cells.size() < maxCells) {
            BlockPos cell = queue.poll(); cells.add(cell);
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos next = cell.m_121945_(side);
                // seen is updated even for rejected positions, so each neighbour is tested once;
                // positions beyond reach or without floor become neither cells nor openings.
                if (!seen.add(next) || Math.abs(next.m_123341_() - start.m_123341_()) > reach
                        || Math.abs(next.m_123343_() - start.m_123343_()) > reach || !floorCell(level, next)) continue;
                // The flood does not continue through an opening, so the room stops at doorways
                // and yard edges.
                if (!roofed(level, next)) openings.add(next);
                else queue.add(next);
            }
        }
        // e.g. a 3 by 3 closet (9 cells) fails MIN_CELLS, and a porch with 13 open edge cells
        // fails MAX_OPENINGS.
        if (cells.size() < MIN_CELLS || openings.size() > MAX_OPENINGS) return null;
        long x = 0, z = 0;
        for (BlockPos cell : cells) { x += cell.m_123341_(); z += cell.m_123343_(); }
        // Integer division truncates toward zero, e.g. x values 0, 2 and 4 sum to 6 and average 2;
        // y stays the start's because the flood is horizontal.
        BlockPos middle = new BlockPos((int) (x / cells.size()), start.m_123342_(), (int) (z / cells.size()));
        // Snapping to the nearest real cell keeps the centre on floor even when the average of an
        // L-shaped room falls outside it.
        BlockPos center = cells.stream().min(Comparator.comparingDouble(cell -> cell.m_123331_(middle))).orElse(start);
        return new Room(center, cells, openings);
    }

    static Room find(ServerLevel level, ServerPlayer player, EventData data) {
        return find(level, player, data, 30, 80);
    }

    static Room find(ServerLevel level, ServerPlayer player, EventData data, int minDistance, int maxDistance) {
        var random = ThreadLocalRandom.current();
        // Up to 96 random columns between minDistance and maxDistance from the player; columns in
        // chunks the chunk source returns null for are skipped.
        for (int attempt = 0; attempt < 96; attempt++) {
            double angle = random.nextDouble(Math.PI * 2);
            double distance = random.nextDouble(minDistance, maxDistance);
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) continue;
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Scans down from two below the surface height, at most 40 blocks and never below one
            // above the world's minimum height.
            for (int y = top - 2; y > Math.max(level.m_141937_() + 1, top - 40); y--) {
                BlockPos pos = new BlockPos(x, y, z);
                if (!floorCell(level, pos) || !roofed(level, pos)) continue;
                // Only the first roofed floor in a column is tried: more than 24 blocks above or
                // below the player, or near an existing event, ends that column.
                if (Math.abs(y - player.m_146904_()) > 24 || data.near(pos)) break;
                var building = room(level, pos);
                // The room centre must be more than 24 blocks from the player (squared distance
                // above 576).
                if (building != null && player.m_20238_(Vec3.m_82512_(building.center())) > 24 * 24) return building;
                break;
            }
        }
        return null;
    }

    record Cells(List<BlockPos> walls, List<BlockPos> free) {}

    static Cells cells(ServerLevel level, Room room) {
        // Cells beside an opening go into neither list; a cell with any non-passable horizontal
        // neighbour is a wall cell, the rest are free.
        List<BlockPos> walls = new ArrayList<>(), free = new ArrayList<>();
        for (BlockPos cell : room.cells()) {
            boolean doorway = false, wall = false;
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos next = cell.m_121945_(side);
                if (room.openings().contains(next)) doorway = true;
                if (!passable(level, next)) wall = true;
            }
            if (doorway) continue;
            (wall ? walls : free).add(cell);
        }
        return new Cells(walls, free);
    }

    static boolean place(ServerLevel level, Room room, int tier, UUID id) {
        var random = ThreadLocalRandom.current();
        String gang = HostileGroups.gang(level, room.center());
        // Fewer than four wall cells rejects the room before any block is changed.
        if (cells(level, room).walls().size() < 4) return false;

        var rooms = HideoutLayout.rooms(level, room, 4);
        var home = HideoutLayout.furnish(level, rooms, tier, new HashSet<>(), "gang");
        BlockPos stash = HideoutLayout.freeWall(level, home.taken(), home.storage().cells(), room.cells());
        // A null wall cell or a failed block set returns false and leaves the furnishing already
        // placed.
        if (stash == null || !level.m_7731_(stash, Blocks.f_50618_.m_49966_(), 3)) return false;
        var table = new ResourceLocation("dyairdrop", "chests/smallairdrop" + tier);
        if (level.m_7702_(stash) instanceof RandomizableContainerBlockEntity barrel) {
            // The table is attached only when the server resolves it to something other than
            // LootTable.f_79105_; the container's last slot then receives the HostileLore.patch
            // item.
            if (level.m_7654_().m_278653_().m_278676_(table) != LootTable.f_79105_) barrel.m_59626_(table, random.nextLong());
            barrel.m_6836_(barrel.m_6643_() - 1, HostileLore.patch(level, stash));
        }

        // The sign goes on the passable untaken cell nearest the centre and is added to taken so
        // the cobweb pass skips it.
        room.cells().stream()
                .filter(cell -> !home.taken().contains(cell) && passable(level, cell))
                .min(Comparator.comparingDouble(cell -> cell.m_123331_(room.center())))
                .ifPresent(at -> { sign(level, at, gang.toUpperCase(), "TURF", "", "KEEP OUT"); home.taken().add(at); });
        for (var part : rooms) HideoutLayout.cobwebs(level, part, home.taken());

        // Spawn points are furnishing's standing cells still passable after the stash, sign and
        // cobwebs; shuffling spreads the guards.
        List<BlockPos> spawns = new ArrayList<>(home.standing());
        spawns.removeIf(cell -> !passable(level, cell));
        Collections.shuffle(spawns, random);
        List<Mob> occupants = new ArrayList<>();
        // 3 or 4 looters, each a random variant from 1 to 5, capped by the number of spawn cells.
        int count = 3 + random.nextInt(2);
        for (int i = 0; i < Math.min(count, spawns.size()); i++) {
            if (GartelioEvents.spawn(level, spawns.get(i),
                    "apocalypsenow:looter_" + (1 + random.nextInt(5)), id, true) instanceof Mob mob) occupants.add(mob);
        }
        // No spawned mob means failure, although the placed blocks remain.
        if (occupants.isEmpty()) return false;
        for (Mob mob : occupants) {
            // Each guard gets a GUARD_AREA order around the room centre under the HostileHideouts
            // owner and this encounter id; a rejected assignment is only logged.
            ApiSupport.log("building hideout guard", NpcApi.assign(mob, new ScenarioAssignment(
                    HostileHideouts.OWNER, id, ScenarioOrder.GUARD_AREA,
                    GlobalPos.m_122643_(level.m_46472_(), room.center()), null, 12, 168_000L, 4)));
        }
        return true;
    }

    static void put(ServerLevel level, BlockPos pos, BlockState state) {
        // Skips null positions and non-passable cells, so solid blocks are never overwritten.
        if (pos != null && passable(level, pos)) level.m_7731_(pos, state, 3);
    }

    static void sign(ServerLevel level, BlockPos pos, String... lines) {
        // Random standing-sign rotation from 0 to 15.
        sign(level, pos, ThreadLocalRandom.current().nextInt(16), lines);
    }

    static void sign(ServerLevel level, BlockPos pos, int rotation, String... lines) {
        // A non-passable cell gets no sign and no text.
        if (!passable(level, pos)) return;
        level.m_7731_(pos, Blocks.f_50095_.m_49966_().m_61124_(StandingSignBlock.f_56987_, rotation), 3);
        if (!(level.m_7702_(pos) instanceof SignBlockEntity sign)) return;
        SignText text = new SignText();
        // Only the first four lines are written; further lines are ignored and missing ones stay
        // empty.
        for (int i = 0; i < Math.min(4, lines.length); i++) text = text.m_276913_(i, Component.m_237113_(lines[i]));
        sign.m_276956_(text, true);
        sign.m_277031_(true);
        sign.m_6596_();
    }

}
