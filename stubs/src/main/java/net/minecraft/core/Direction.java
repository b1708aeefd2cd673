// Stand-in for Minecraft: Direction (six faces), with Axis and Plane.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public enum Direction {
    DOWN(0, -1, 0, -1), UP(0, 1, 0, -1), NORTH(0, 0, -1, 2), SOUTH(0, 0, 1, 0), WEST(-1, 0, 0, 1), EAST(1, 0, 0, 3);

    private final int sx, sy, sz, data2d;

    Direction(int sx, int sy, int sz, int data2d) { this.sx = sx; this.sy = sy; this.sz = sz; this.data2d = data2d; }

    public int getStepX() { return sx; }
    public int getStepY() { return sy; }
    public int getStepZ() { return sz; }
    public int get2DDataValue() { return data2d; }
    public Axis getAxis() { return sx != 0 ? Axis.X : sy != 0 ? Axis.Y : Axis.Z; }

    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    /**
     * For negative input this wraps with floorMod, so -1 gives EAST. Minecraft takes the absolute
     * value of the remainder instead, so -1 gives WEST there.
     */
    public static Direction m_122407_(int v) { return BY_2D[Math.floorMod(v, 4)]; }

    public Direction m_122424_() { return values()[ordinal() ^ 1]; }

    public Direction m_122427_() {
        if (data2d < 0) throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        return m_122407_(data2d + 1);
    }

    public Direction m_122428_() {
        if (data2d < 0) throw new IllegalStateException("Unable to get CCW facing of " + this);
        return m_122407_(data2d + 3);
    }

    public String m_122433_() { return name().toLowerCase(java.util.Locale.ROOT); }

    @Override public String toString() { return m_122433_(); }

    public enum Axis { X, Y, Z }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST);

        private final List<Direction> faces;

        Plane(Direction... faces) { this.faces = List.of(faces); }

        @Override public Iterator<Direction> iterator() { return faces.iterator(); }
    }
}
