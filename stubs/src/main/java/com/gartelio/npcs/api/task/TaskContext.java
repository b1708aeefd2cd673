// Stand-in for the NPC mod's API: what an objective sees of its task.
package com.gartelio.npcs.api.task;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerPlayer;

public interface TaskContext {
    int counter(String key);
    /** Adds to a counter and posts TaskProgress with the new value. */
    void addCounter(String key, int amount);
    Optional<GlobalPos> destination();
    ServerPlayer player();
    UUID encounterId();
    UUID instanceId();
}
