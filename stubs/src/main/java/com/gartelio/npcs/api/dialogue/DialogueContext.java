// Stand-in for the NPC mod's API: who talks to whom, and the NPC's scenario id.
package com.gartelio.npcs.api.dialogue;

import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public record DialogueContext(ServerPlayer player, LivingEntity npc, UUID encounterId) {}
