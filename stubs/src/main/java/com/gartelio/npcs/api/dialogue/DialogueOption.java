// Stand-in for the NPC mod's API: one answer on a dialogue page.
package com.gartelio.npcs.api.dialogue;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public record DialogueOption(String id, Component label, Consumer<DialogueContext> action) {}
