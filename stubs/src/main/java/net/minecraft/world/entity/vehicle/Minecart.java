// Stand-in for Minecraft: Minecart (an empty rideable cart; no movement).
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Minecart extends Entity {
    public Minecart(EntityType<? extends Minecart> type, Level level) { super(type, level); }
    public Minecart(Level level, double x, double y, double z) { this(EntityType.MINECART, level); setPos(x, y, z); }
}
