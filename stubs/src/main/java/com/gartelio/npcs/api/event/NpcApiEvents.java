// Stand-in for the NPC mod's API: the Forge events it posts on MinecraftForge.EVENT_BUS.
package com.gartelio.npcs.api.event;

import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.task.TaskState;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

public final class NpcApiEvents {
    private NpcApiEvents() {}

    public static class TaskEvent extends Event {
        private final ServerPlayer player;
        private final ResourceLocation taskId;
        private final UUID encounterId, instanceId;

        TaskEvent(ServerPlayer player, ResourceLocation taskId, UUID encounterId, UUID instanceId) {
            this.player = player; this.taskId = taskId; this.encounterId = encounterId; this.instanceId = instanceId;
        }
        public ServerPlayer getPlayer() { return player; }
        public ResourceLocation getTaskId() { return taskId; }
        public UUID getEncounterId() { return encounterId; }
        public UUID getInstanceId() { return instanceId; }
    }

    public static class TaskProgress extends TaskEvent {
        private final String key;
        private final int value;

        public TaskProgress(ServerPlayer player, ResourceLocation taskId, UUID encounterId, UUID instanceId, String key, int value) {
            super(player, taskId, encounterId, instanceId); this.key = key; this.value = value;
        }
        public String getKey() { return key; }
        public int getValue() { return value; }
    }

    public static class TaskStateChanged extends TaskEvent {
        private final TaskState from, to;
        private final Object reason;

        public TaskStateChanged(ServerPlayer player, ResourceLocation taskId, UUID encounterId, UUID instanceId,
                TaskState from, TaskState to, Object reason) {
            super(player, taskId, encounterId, instanceId); this.from = from; this.to = to; this.reason = reason;
        }
        public TaskState getFrom() { return from; }
        public TaskState getTo() { return to; }
        public Object getReason() { return reason; }
    }

    public static class ScenarioActorDied extends Event {
        private final LivingEntity npc;
        private final ScenarioAssignment assignment;

        public ScenarioActorDied(LivingEntity npc, ScenarioAssignment assignment) { this.npc = npc; this.assignment = assignment; }
        public LivingEntity getNpc() { return npc; }
        public ScenarioAssignment getAssignment() { return assignment; }
    }

    public static class PrisonerEvent extends Event {
        private final ServerPlayer player;
        private final LivingEntity npc;
        private final String kind;

        PrisonerEvent(ServerPlayer player, LivingEntity npc, String kind) { this.player = player; this.npc = npc; this.kind = kind; }
        public ServerPlayer getPlayer() { return player; }
        public LivingEntity getNpc() { return npc; }
        public String getKind() { return kind; }
    }

    /** Listeners offer the choice ids shown to the player for a prisoner. */
    public static class PrisonerChoices extends PrisonerEvent {
        public final List<String> choices = new ArrayList<>();

        public PrisonerChoices(ServerPlayer player, LivingEntity npc, String kind) { super(player, npc, kind); }
        public void offer(String choiceId) { if (!choices.contains(choiceId)) choices.add(choiceId); }
    }

    public static class PrisonerInterrogated extends PrisonerEvent {
        public PrisonerInterrogated(ServerPlayer player, LivingEntity npc, String kind) { super(player, npc, kind); }
    }

    public static class PrisonerSentAway extends PrisonerEvent {
        public PrisonerSentAway(ServerPlayer player, LivingEntity npc, String kind) { super(player, npc, kind); }
    }
}
