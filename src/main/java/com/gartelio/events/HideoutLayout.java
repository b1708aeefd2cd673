package com.gartelio.events;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Layout over carved rooms (see BuildingHideout): which uses each room serves,
 * where doors enter, how rooms connect through doors, and the walkways kept
 * clear through them. The carving primitives live in BuildingHideout.
 */
final class HideoutLayout {

    /** Uses per room, indexed by the number of rooms minus one; each inner
     *  array lists the uses of one room, biggest room first. */
    private static final String[][][] USES = {
            {{"kitchen", "dorm", "storage", "workshop", "decor"}},
            {{"kitchen", "workshop", "guard", "decor"}, {"dorm", "storage"}},
            {{"kitchen", "guard", "decor"}, {"dorm", "workshop"}, {"storage", "decor"}},
            {{"kitchen", "guard", "decor"}, {"dorm", "decor"}, {"workshop"}, {"storage"}},
    };

    private HideoutLayout() {}

    /** Rooms reachable through doors from the entry room, up to max: a door
     *  next to a room cell leads to the room on its far side. Rooms that
     *  overlap already found cells are skipped. */
    static List<BuildingHideout.Room> rooms(ServerLevel level, BuildingHideout.Room entry, int max) {
        List<BuildingHideout.Room> found = new ArrayList<>(List.of(entry));
        Set<BlockPos> claimed = new HashSet<>(entry.cells());
        // found serves as the queue, with i walking it as it grows. The entry room is always
        // returned, even when max is 0 or less.
        for (int i = 0; i < found.size() && found.size() < max; i++) {
            BuildingHideout.Room room = found.get(i);
            for (BlockPos cell : room.cells()) {
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    BlockPos doorCell = cell.m_121945_(side);
                    BlockPos far = doorCell.m_121945_(side);
                    if (found.size() >= max || !(level.m_8055_(doorCell).m_60734_() instanceof DoorBlock)
                            || claimed.contains(far)) {
                        continue;
                    }
                    BuildingHideout.Room next = BuildingHideout.room(level, far);
                    // A room overlapping claimed cells is rejected, so no cell belongs to two
                    // rooms.
                    if (next == null || next.cells().stream().anyMatch(claimed::contains)) {
                        continue;
                    }
                    found.add(next);
                    claimed.addAll(next.cells());
                }
            }
        }
        return found;
    }

    /** What furnishing left behind: the reserved cells, the room that got the
     *  storage use, and the cells with room to stand. */
    record Furnished(Set<BlockPos> taken, BuildingHideout.Room storage, List<BlockPos> standing) {}

    /** Furnish the rooms: every room first reserves walkways between its
     *  entries, then the biggest rooms get their uses' kits, biggest first. */
    static Furnished furnish(ServerLevel level, List<BuildingHideout.Room> rooms, int tier,
                             Set<BlockPos> taken, String group) {
        List<BuildingHideout.Room> sorted = new ArrayList<>(rooms);
        // Rooms are sorted biggest first, and List.sort is stable, so equal-sized rooms keep their
        // input order.
        sorted.sort(Comparator.comparingInt((BuildingHideout.Room room) -> room.cells().size()).reversed());
        for (BuildingHideout.Room room : sorted) {
            Quarantine.clear(level, room);
            List<BlockPos> entries = entries(level, room);
            if (entries.isEmpty()) {
                entries = List.of(room.center());
            }
            // A walkway from the first entry to every other one; with a single
            // entry it runs to the far end of the room.
            reserve(walkway(level, room.cells(), entries.get(0), entries.size() > 1 ? entries.get(1) : null), taken);
            for (int i = 2; i < entries.size(); i++) {
                reserve(walkway(level, room.cells(), entries.get(0), entries.get(i)), taken);
            }
            for (BlockPos entry : entries) {
                // Entries are reserved on their own, because a walkway to an unreachable entry
                // does not include it.
                reserve(List.of(entry), taken);
            }
        }
        // Rooms past the fourth get walkways but no uses. uses.length equals the clamped room
        // count, so sorted.get(i) stays in range.
        String[][] uses = USES[Math.min(sorted.size(), USES.length) - 1];
        for (int i = 0; i < uses.length; i++) {
            for (String use : uses[i]) {
                // A use with no fitting kit is skipped without notice.
                furnishOne(level, use, sorted.get(i).cells(), taken, tier, group);
            }
        }
        // Standing cells are gathered after furnishing, over all rooms, and need the cell and the
        // one above passable.
        List<BlockPos> standing = new ArrayList<>();
        for (BuildingHideout.Room room : rooms) {
            for (BlockPos cell : room.cells()) {
                if (BuildingHideout.passable(level, cell) && BuildingHideout.passable(level, cell.m_7494_())) {
                    standing.add(cell);
                }
            }
        }
        // Storage is the room at the last furnished index, which every row of USES gives
        // "storage"; with one room it is that room.
        return new Furnished(taken, sorted.get(Math.min(sorted.size(), USES.length) - 1), standing);
    }

    /** The room cells next to an opening or a door. */
    static List<BlockPos> entries(ServerLevel level, BuildingHideout.Room room) {
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos cell : room.cells()) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos beyond = cell.m_121945_(side);
                if (room.openings().contains(beyond)
                        || level.m_8055_(beyond).m_60734_() instanceof DoorBlock) {
                    // A cell is listed once however many sides open onto a door or opening.
                    found.add(cell);
                    break;
                }
            }
        }
        return found;
    }

    /** Mark a path and the cells above it as taken so no kit is stamped on it. */
    private static void reserve(List<BlockPos> path, Set<BlockPos> taken) {
        for (BlockPos cell : path) {
            taken.add(cell);
            // The cell above is reserved too, so no kit's upper layer blocks head height on the
            // walkway.
            taken.add(cell.m_7494_());
        }
    }

    /** The cheapest walkway over the floor from `from`, cheaper along walls,
     *  to the goal, or to the floor cell farthest from `from` when the goal is
     *  null or unreachable. The path runs from its end back to `from`. */
    static List<BlockPos> walkway(ServerLevel level, Collection<BlockPos> cells,
                                  BlockPos from, BlockPos goal) {
        Set<BlockPos> floor = new HashSet<>(cells);
        Map<BlockPos, Integer> score = new HashMap<>();
        Map<BlockPos, BlockPos> previous = new HashMap<>();
        // The comparator reads score, so a queued cell's score must not change in place. Hence the
        // remove-then-add below whenever a cheaper cost is found.
        PriorityQueue<BlockPos> open = new PriorityQueue<>(Comparator.comparingInt(score::get));
        score.put(from, 0);
        open.add(from);
        while (!open.isEmpty()) {
            BlockPos cell = open.poll();
            // Search stops once the goal is polled; with a null goal it explores all reachable
            // floor.
            if (cell.equals(goal)) {
                break;
            }
            for (Direction side : Direction.Plane.HORIZONTAL) {
                BlockPos next = cell.m_121945_(side);
                if (!floor.contains(next) || !BuildingHideout.passable(level, next)) {
                    continue;
                }
                boolean byWall = false;
                for (Direction around : Direction.Plane.HORIZONTAL) {
                    byWall |= !BuildingHideout.passable(level, next.m_121945_(around));
                }
                // Cells beside any non-passable neighbour cost 1, open cells 3, so walkways hug
                // walls and leave room centres free. Three open steps cost 9, three steps along a
                // wall cost 3.
                int cost = score.get(cell) + (byWall ? 1 : 3);
                if (cost < score.getOrDefault(next, Integer.MAX_VALUE)) {
                    score.put(next, cost);
                    previous.put(next, cell);
                    open.remove(next); // re-queue with the lower cost
                    open.add(next);
                }
            }
        }
        // With no goal, or an unreachable one, the end is the cell farthest from `from`, and its
        // reachability is not checked. If it was never reached, the path is that one cell.
        BlockPos end = goal != null && score.containsKey(goal) ? goal
                : cells.stream().max(Comparator.comparingDouble(from::m_123331_)).orElse(from);
        List<BlockPos> path = new ArrayList<>();
        // `from` has no predecessor, so the walk stops there; the list runs from the end back to
        // `from`.
        for (BlockPos cell = end; cell != null; cell = previous.get(cell)) {
            path.add(cell);
        }
        return path;
    }

    /** Furnish floor cells for one use: tries the use's kits, the group's own
     *  first, until one fits. Returns true on success. */
    static boolean furnishOne(ServerLevel level, String use, List<BlockPos> floorCells,
                              Set<BlockPos> taken, int tier, String group) {
        if (floorCells.isEmpty()) return false;
        for (HideoutKits.Kit kit : HideoutKits.forUse(level.m_7654_(), use, group)) {
            if (HideoutKits.furnish(level, kit, floorCells, taken, tier, group)) {
                return true;
            }
        }
        return false;
    }

    /** The first free passable cell next to a wall, marked taken; null if
     *  there is none. */
    @SafeVarargs
    static BlockPos freeWall(ServerLevel level, Set<BlockPos> taken, Collection<BlockPos>... rings) {
        // Rings are searched in the order given; marking the result taken makes repeated calls
        // return different cells.
        for (Collection<BlockPos> ring : rings) {
            for (BlockPos cell : ring) {
                if (taken.contains(cell) || !BuildingHideout.passable(level, cell)) {
                    continue;
                }
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    if (!BuildingHideout.passable(level, cell.m_121945_(side))) {
                        taken.add(cell);
                        return cell;
                    }
                }
            }
        }
        return null;
    }

    /** Plank flooring under most of the given cells where the block below is solid. */
    static void planks(ServerLevel level, Collection<BlockPos> cells) {
        BlockState plank = Blocks.f_50741_.m_49966_();
        for (BlockPos cell : cells) {
            if (level.m_8055_(cell.m_7495_()).m_60838_(level, cell.m_7495_())
                    && ThreadLocalRandom.current().nextFloat() < 0.8f) {
                level.m_7731_(cell.m_7495_(), plank, 3);
            }
        }
    }

    /** Cobwebs two blocks up along some of the room's free wall cells. */
    static void cobwebs(ServerLevel level, BuildingHideout.Room room, Set<BlockPos> taken) {
        for (BlockPos cell : BuildingHideout.cells(level, room).walls()) {
            BlockPos web = cell.m_6630_(2);
            // Each wall cell gets a web with 15% chance. taken is checked at the wall cell itself,
            // not at the web's height.
            if (ThreadLocalRandom.current().nextFloat() < 0.15f && !taken.contains(cell)
                    && level.m_8055_(web).m_60795_()) {
                level.m_7731_(web, Blocks.f_50033_.m_49966_(), 3);
            }
        }
    }

}
