// Stand-in for the NPC mod's API: the hostile gangs and which gang holds a region.
package com.gartelio.npcs.api;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

public final class HostileGroups {
    public static final List<String> GANGS = List.of("jackals", "vultures", "hounds");

    private HostileGroups() {}

    /** Turf is cut into 512-block regions; each region belongs to one gang. */
    public static String gang(ServerLevel level, BlockPos pos) {
        return GANGS.get(Math.floorMod(31 * (pos.m_123341_() >> 9) + (pos.m_123343_() >> 9), GANGS.size()));
    }
}
