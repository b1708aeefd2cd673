// Stand-in for the NPC mod's API: a dialogue provider registered for triggers with a priority.
package com.gartelio.npcs.api.dialogue;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.resources.ResourceLocation;

public record DialogueDefinition(ResourceLocation id, Set<DialogueTrigger> triggers, int priority,
        Function<DialogueContext, Optional<DialoguePage>> pages) {}
