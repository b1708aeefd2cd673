// Stand-in for the NPC mod's API: an NPC's daily routine.
package com.gartelio.npcs.api.ai;

import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;

public record Routine(UUID owner, List<Activity> activities, NightDuty night, BlockPos bed, BlockPos shelter, BlockPos defense) {}
