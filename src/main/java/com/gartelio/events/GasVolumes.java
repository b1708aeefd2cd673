package com.gartelio.events;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/**
 * Gas volume checks for enclosed spaces: flood-fill searches for roofed tunnel rooms and sealed gas
 * pockets.
 */
final class GasVolumes {

    private GasVolumes() {
    }

    /** A loaded cell with no collision shape and no fluid. */
    static boolean air(ServerLevel level, BlockPos p) {
        return level.m_46805_(p)
                && level.m_8055_(p).m_60812_(level, p).m_83281_()
                && level.m_6425_(p).m_76178_();
    }

    /** A cell that can be stood in: two blocks of air, above a block with a sturdy top face. */
    static boolean floor(ServerLevel level, BlockPos p) {
        return air(level, p) && air(level, p.m_7494_()) && level.m_46805_(p.m_7495_())
                && level.m_8055_(p.m_7495_()).m_60783_(level, p.m_7495_(), Direction.UP);
    }

    /** Cannot see the sky, and has a non-air block 2 to 6 blocks above. */
    static boolean roof(ServerLevel level, BlockPos p) {
        // A cell that sees the sky never counts as roofed.
        if (level.m_45527_(p)) {
            return false;
        }
        // Starts at 2 because floor already requires air at p and the cell above it.
        for (int up = 2; up <= 6; up++) {
            if (!air(level, p.m_6630_(up))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flood-fills roofed cells that can be stood in, horizontally from start (within a Manhattan
     * distance of 29 from start and passing allowed); neighbours that can be stood in but fail
     * these conditions are recorded as exits. Returns null with more than 800 cells, fewer than
     * 12 cells or fewer than 2 exits.
     */
    static BuildingHideout.Room tunnel(ServerLevel level, BlockPos start, Predicate<BlockPos> allowed) {
        // The start cell must pass every check itself, otherwise there is no room.
        if (!floor(level, start) || !roof(level, start) || !allowed.test(start)) {
            return null;
        }
        Set<BlockPos> seen = new HashSet<>();
        Set<BlockPos> exits = new HashSet<>();
        List<BlockPos> cells = new ArrayList<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        open.add(start);
        seen.add(start);
        while (!open.isEmpty()) {
            BlockPos p = open.remove();
            cells.add(p);
            // Rooms over 800 cells are rejected outright, not truncated.
            if (cells.size() > 800) {
                return null;
            }
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos q = p.m_121945_(dir);
                // seen.add runs first, so each neighbour is judged only once. Neighbours that
                // cannot be stood on are neither cells nor exits.
                if (!seen.add(q) || !floor(level, q)) {
                    continue;
                }
                // Manhattan limit example: an offset of (20, 10) is 30, so that cell becomes an
                // exit.
                if (Math.abs(q.m_123341_() - start.m_123341_()) + Math.abs(q.m_123343_() - start.m_123343_()) > 29
                        || !roof(level, q) || !allowed.test(q)) {
                    exits.add(q);
                    continue;
                }
                open.add(q);
            }
        }
        if (cells.size() < 12 || exits.size() < 2) {
            return null;
        }
        return new BuildingHideout.Room(start.m_7949_(), List.copyOf(cells), Set.copyOf(exits));
    }

    /**
     * Flood-fills air cells that cannot see the sky from start in all six directions (within 8
     * blocks horizontally and 3 vertically, at most about 512 cells); returns an empty set with
     * fewer than 4 cells.
     */
    static Set<Long> pocket(ServerLevel level, BlockPos start) {
        if (!air(level, start) || level.m_45527_(start)) {
            return Set.of();
        }
        Set<BlockPos> seen = new HashSet<>();
        Set<Long> cells = new HashSet<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        open.add(start);
        seen.add(start);
        // The cap is checked before each removal, so the pocket never exceeds 512 cells.
        while (!open.isEmpty() && cells.size() < 512) {
            BlockPos p = open.remove();
            cells.add(p.m_121878_());
            for (Direction dir : Direction.values()) {
                BlockPos q = p.m_121945_(dir);
                // The search box is 17 x 7 x 17 around start.
                if (seen.add(q) && Math.abs(q.m_123341_() - start.m_123341_()) <= 8
                        && Math.abs(q.m_123343_() - start.m_123343_()) <= 8
                        && Math.abs(q.m_123342_() - start.m_123342_()) <= 3
                        && air(level, q) && !level.m_45527_(q)) {
                    open.add(q);
                }
            }
        }
        return cells.size() < 4 ? Set.of() : Set.copyOf(cells);
    }

    /** The bounding box of a set of cells, each cell counted as two blocks tall. */
    static AABB bounds(Set<Long> cells) {
        double x1 = Double.MAX_VALUE;
        double y1 = Double.MAX_VALUE;
        double z1 = Double.MAX_VALUE;
        // With an empty set the loop never runs, and the box comes out inverted (min MAX_VALUE,
        // max -MAX_VALUE).
        double x2 = -x1;
        double y2 = -x1;
        double z2 = -x1;
        for (long cell : cells) {
            BlockPos p = BlockPos.m_122022_(cell);
            x1 = Math.min(x1, p.m_123341_());
            y1 = Math.min(y1, p.m_123342_());
            z1 = Math.min(z1, p.m_123343_());
            x2 = Math.max(x2, p.m_123341_() + 1);
            // Each cell adds two blocks of height.
            y2 = Math.max(y2, p.m_123342_() + 2);
            z2 = Math.max(z2, p.m_123343_() + 1);
        }
        return new AABB(x1, y1, z1, x2, y2, z2);
    }
}
