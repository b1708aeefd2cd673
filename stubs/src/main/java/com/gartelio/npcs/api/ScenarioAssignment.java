// Stand-in for the NPC mod's API: a scenario order given to an NPC.
package com.gartelio.npcs.api;

import java.util.UUID;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;

public record ScenarioAssignment(ResourceLocation owner, UUID encounterId, ScenarioOrder order, GlobalPos anchor,
        UUID followPlayer, int radius, long durationTicks, int priority) {}
