// Stand-in for the NPC mod's API: one daytime activity of a routine.
package com.gartelio.npcs.api.ai;

import net.minecraft.core.BlockPos;

public record Activity(Kind kind, BlockPos pos, int weight) {
    public enum Kind { LOOKOUT, PATROL, WORK, SOCIAL, EAT }
}
