// Stand-in for TACZ's API: the event posted when a living entity fires a gun (the console host's /fire).
package com.tacz.guns.api.event.common;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.LogicalSide;

public class GunFireEvent extends Event {
    private final LivingEntity shooter;
    private final LogicalSide side;

    /** The gun stack is accepted as the real event takes it; nothing here reads it. */
    public GunFireEvent(LivingEntity shooter, ItemStack gun, LogicalSide side) {
        this.shooter = shooter;
        this.side = side;
    }

    public LivingEntity getShooter() { return shooter; }

    public LogicalSide getLogicalSide() { return side; }
}
