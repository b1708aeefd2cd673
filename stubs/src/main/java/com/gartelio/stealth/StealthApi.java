// Stand-in for the stealth mod's API: how aware a mob is of a player, from distance and line of sight.
package com.gartelio.stealth;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public final class StealthApi {
    private StealthApi() {}

    /** Seen within 16 blocks: ALERT; seen within 32: INVESTIGATING; unseen within 8: SUSPICIOUS; else UNAWARE. */
    public static Perception.State state(Mob mob, Player player) {
        double d = mob.m_20280_(player);
        boolean seen = d <= 32 * 32 && mob.m_142582_(player);
        if (seen) return d <= 16 * 16 ? Perception.State.ALERT : Perception.State.INVESTIGATING;
        return d <= 8 * 8 ? Perception.State.SUSPICIOUS : Perception.State.UNAWARE;
    }
}
