// Stand-in for the modpack's human mobs (survivors, looters, soldiers, cannibals): a plain PathfinderMob.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class HumanMob extends PathfinderMob {
    public HumanMob(EntityType<? extends HumanMob> type, Level level) { super(type, level); }
}
