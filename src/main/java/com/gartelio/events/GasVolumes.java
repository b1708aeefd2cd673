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
 * 密闭空间的气体体积判定: 有顶隧道房间与封闭气腔的洪泛搜索.
 */
final class GasVolumes {

    private GasVolumes() {
    }

    /** 已加载、无碰撞形状且不含液体的一格. */
    static boolean air(ServerLevel level, BlockPos p) {
        return level.m_46805_(p)
                && level.m_8055_(p).m_60812_(level, p).m_83281_()
                && level.m_6425_(p).m_76178_();
    }

    /** 可站立的一格: 两格高的空气, 下方是有实心顶面的方块. */
    static boolean floor(ServerLevel level, BlockPos p) {
        return air(level, p) && air(level, p.m_7494_()) && level.m_46805_(p.m_7495_())
                && level.m_8055_(p.m_7495_()).m_60783_(level, p.m_7495_(), Direction.UP);
    }

    /** 看不到天空, 且上方 2~6 格内有非空气方块. */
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
     * 从 start 沿水平方向洪泛可站立的有顶格子 (与 start 曼哈顿距离不超过 29 且 allowed 通过);
     * 不满足这些条件的可站立邻格记为出口. 超过 800 格、不足 12 格或出口少于 2 个时返回 null.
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
     * 从 start 六向洪泛看不到天空的空气格 (水平 8 格、垂直 3 格以内, 最多约 512 格);
     * 不足 4 格返回空集.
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

    /** 格子集合的包围盒, 每格按两格高计. */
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
