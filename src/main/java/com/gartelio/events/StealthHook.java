package com.gartelio.events;

import com.gartelio.stealth.Perception;
import com.gartelio.stealth.StealthApi;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

/**
 * Integration point with the stealth system: asks whether a hunter currently perceives a player
 * at investigating level or above.
 */
final class StealthHook {
    private StealthHook() {}

    /** True when the hunter should know about the player's trail right now. */
    static boolean onTrail(Mob hunter, Player player) {
        // Relies on Perception.State constants being declared in rising order of awareness.
        // Reordering that enum changes this check.
        return StealthApi.state(hunter, player).ordinal() >= Perception.State.INVESTIGATING.ordinal();
    }
}
