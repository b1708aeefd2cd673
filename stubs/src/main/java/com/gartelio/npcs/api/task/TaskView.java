// Stand-in for the NPC mod's API: a read-only view of a player's task.
package com.gartelio.npcs.api.task;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public interface TaskView {
    TaskState state();
    UUID giverId();
    UUID encounterId();
    ResourceLocation taskId();
    UUID instanceId();
}
