// Stand-in for Minecraft: RotationSegment, 16-step rotation values (0 = south, 4 = west, 8 = north, 12 = east).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class RotationSegment {
    private RotationSegment() {}
    public static int m_245225_(Direction d) { return d.getAxis() == Direction.Axis.Y ? 0 : d.get2DDataValue() * 4; }
}
