package com.gartelio.events;

import com.tacz.guns.api.event.common.GunFireEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;

/**
 * Firing a gun ignites natural gas: when the server receives a GunFireEvent, one spark is struck
 * at the shooter's eye position and one at their feet.
 */
final class GasGunHook {

    /**
     * Lowest priority. Client-side fires and shooters outside a server level are ignored. Sparks
     * at eye and feet cover gas at both heights.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void fire(GunFireEvent event) {
        if (event.getLogicalSide() != LogicalSide.SERVER
                || !(event.getShooter().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        NaturalGas.spark(level, BlockPos.m_274446_(event.getShooter().m_146892_()));
        NaturalGas.spark(level, event.getShooter().m_20183_());
    }
}
