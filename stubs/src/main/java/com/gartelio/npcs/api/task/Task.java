// Stand-in for the NPC mod's API: one task instance held by a player.
package com.gartelio.npcs.api.task;

import com.gartelio.npcs.api.event.NpcApiEvents;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.MinecraftForge;

public final class Task implements TaskView, TaskContext {
    public final TaskDefinition def;
    public final UUID instance = UUID.randomUUID(), playerId, giver, encounter;
    public final GlobalPos dest;
    public TaskState state = TaskState.OFFERED;
    public long expires = Long.MAX_VALUE;
    private final Map<String, Integer> counters = new HashMap<>();
    private ServerPlayer last;

    public Task(TaskDefinition def, ServerPlayer player, UUID giver, UUID encounter, GlobalPos dest) {
        this.def = def; this.last = player; this.playerId = player.m_20148_(); this.giver = giver;
        this.encounter = encounter != null ? encounter : instance; this.dest = dest;
    }

    public TaskState state() { return state; }
    public UUID giverId() { return giver; }
    public UUID encounterId() { return encounter; }
    public ResourceLocation taskId() { return def.id(); }
    public UUID instanceId() { return instance; }
    public int counter(String key) { return counters.getOrDefault(key, 0); }
    public Optional<GlobalPos> destination() { return Optional.ofNullable(dest); }

    public void addCounter(String key, int amount) {
        int value = counter(key) + amount;
        counters.put(key, value);
        MinecraftForge.EVENT_BUS.post(new NpcApiEvents.TaskProgress(player(), def.id(), encounter, instance, key, value));
    }

    /** The player as currently logged in (a respawned player is a new object). */
    public ServerPlayer player() {
        MinecraftServer server = last.m_20194_();
        ServerPlayer now = server == null ? null : server.m_6846_().m_11259_(playerId);
        return now != null ? (last = now) : last;
    }

    /** The giver, when alive in the player's level. */
    public LivingEntity giverEntity() {
        Entity e = player().m_284548_().m_8791_(giver);
        return e instanceof LivingEntity l && l.m_6084_() ? l : null;
    }
}
