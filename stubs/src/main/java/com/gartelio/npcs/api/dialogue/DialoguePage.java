// Stand-in for the NPC mod's API: what an NPC says and the answers offered.
package com.gartelio.npcs.api.dialogue;

import java.util.List;
import net.minecraft.network.chat.Component;

public record DialoguePage(Component text, List<DialogueOption> options) {}
