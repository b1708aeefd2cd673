// Stand-in for Minecraft: Mirror (LEFT_RIGHT flips z, FRONT_BACK flips x).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Direction mirror(Direction d) {
        return this == LEFT_RIGHT && d.getAxis() == Direction.Axis.Z || this == FRONT_BACK && d.getAxis() == Direction.Axis.X ? d.m_122424_() : d;
    }
}
