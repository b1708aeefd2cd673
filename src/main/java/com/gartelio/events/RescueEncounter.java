/*
 * Stages a rescue: place spawns walkers, flare scenery and a weakened survivor told to wait, and
 * register installs a two-stage task (two bandages, then escort) and two dialogues with the NPC
 * API. Interacting with the waiting survivor runs plea, whose help option offers the task with a
 * computed safe point. The Listener handles task events: reaching stage 1 heals the survivor and
 * switches it to following the player, and completion tags it rescued, pays faction reputation and
 * opens the thanks dialogue. Every assignment carries OWNER and the encounter id, which is how the
 * dialogues recognise the survivor.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.NpcIdentityView;
import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.ScenarioOrder;
import com.gartelio.npcs.api.dialogue.DialogueContext;
import com.gartelio.npcs.api.dialogue.DialogueDefinition;
import com.gartelio.npcs.api.dialogue.DialogueOption;
import com.gartelio.npcs.api.dialogue.DialoguePage;
import com.gartelio.npcs.api.dialogue.DialogueTrigger;
import com.gartelio.npcs.api.event.NpcApiEvents;
import com.gartelio.npcs.api.task.TaskDefinition;
import com.gartelio.npcs.api.task.TaskObjectives;
import com.gartelio.npcs.api.task.TaskState;
import com.gartelio.npcs.api.task.TaskView;
import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

/**
 * Rescue encounter: a wounded survivor, with walkers nearby, asks for two bandages and an escort
 * to a safe point. Completing the task pays faction reputation and opens the thanks dialogue.
 */
final class RescueEncounter {
    static final String TYPE = "rescue";

    /**
     * Stamped on every ScenarioAssignment made here; isRescueActor matches it together with the
     * encounter id to recognise this encounter's survivor.
     */
    static final ResourceLocation OWNER = id("rescue");
    /**
     * Registered in register, offered in offer, and the Listener ignores events for any other task
     * id.
     */
    static final ResourceLocation TASK = id("rescue_survivor");
    private static final ResourceLocation PLEA = id("rescue_plea");
    private static final ResourceLocation THANKS = id("rescue_thanks");
    private static final ResourceLocation REWARD_REASON = id("rescue_success");

    /**
     * At 20 ticks per second this is 8400 seconds (140 minutes); it sets both the slowness
     * duration and the waiting order, so both end together.
     */
    private static final long WAIT_TICKS = 168000L;
    /**
     * 24000 ticks is 20 minutes, the length of the follow order given once the bandages are
     * delivered.
     */
    private static final long FOLLOW_TICKS = 24000L;
    /**
     * Horizontal distance in blocks from the survivor to the safe point that safePoint computes.
     */
    private static final int SAFE_DISTANCE = 40;

    private static final Logger LOGGER = LogUtils.getLogger();

    private RescueEncounter() {
    }

    private static ResourceLocation id(String path) {
        return ApiSupport.id(path);
    }

    private static ItemStack stack(String id, int count) {
        return ApiSupport.stack(id, count);
    }

    /**
     * The filter drops empty stacks from the reward list, so only non-empty rewards reach the task
     * definition.
     */
    static void register() {
        // Two stages: deliver two bandages, then escort.
        log(NpcApi.registerTask(new TaskDefinition(TASK,
                Component.m_237113_("A call for help"),
                Component.m_237113_("A wounded survivor needs two bandages, then an escort to the safe point."),
                TaskObjectives.sequence(
                        TaskObjectives.deliver(List.of(stack("apocalypsenow:bandage", 2))),
                        TaskObjectives.escort(6)),
                24000L, TaskDefinition.DeathPolicy.PERSIST, true, false,
                List.of(
                        stack("apocalypsenow:canned_food", 2),
                        stack("apocalypsenow:canned_water", 1),
                        stack("apocalypsenow:antibiotics", 1)).stream()
                        .filter(s -> !s.m_41619_()).toList(),
                null, 0)));
        // PLEA answers interaction, and THANKS answers the TASK_COMPLETE trigger that rescueState
        // fires through openDialogue; both use priority 50.
        log(NpcApi.registerDialogue(new DialogueDefinition(PLEA, Set.of(DialogueTrigger.INTERACT), 50, RescueEncounter::plea)));
        log(NpcApi.registerDialogue(new DialogueDefinition(THANKS, Set.of(DialogueTrigger.TASK_COMPLETE), 50, RescueEncounter::thanks)));
    }

    private static void log(ApiResult result) {
        ApiSupport.log("rescue registration", result);
    }

    /**
     * Returns false if no walker spawns, the flare scenery fails, the survivor is not a Mob, or
     * the wait order is refused; walkers are spawned first.
     */
    static boolean place(ServerLevel level, BlockPos pos, int rotation, UUID encounterId) {
        // Three walkers near the survivor; without any of them the encounter is not placed.
        BlockPos walkerSpot = EncounterScenery.offset(pos, rotation, 4, 1);
        int walkers = 0;
        // Spawns walker_4, walker_5 and walker_6 at the same spot; one success is enough to go on.
        for (int i = 0; i < 3; i++) {
            if (GartelioEvents.spawn(level, walkerSpot, "apocalypsenow:walker_" + (4 + i), encounterId, false) != null) {
                walkers++;
            }
        }
        if (walkers == 0) {
            return false;
        }
        if (!EncounterScenery.build(level, pos, "flare", rotation)) {
            return false;
        }
        BlockPos spot = EncounterScenery.offset(pos, rotation, 1, 1);
        // nextInt(8) gives 0 to 7, so one of survivor_1 to survivor_8.
        Entity entity = GartelioEvents.spawn(level, spot,
                "apocalypsenow:survivor_" + (1 + ThreadLocalRandom.current().nextInt(8)), encounterId, true);
        if (!(entity instanceof Mob survivor)) {
            return false;
        }
        // Wounded, slowed, and waiting where they were found.
        survivor.m_21153_(survivor.m_21233_() * 0.4F);
        // Amplifier 2 is Slowness III; the two false flags make it non-ambient and hide its
        // particles.
        survivor.m_7292_(new MobEffectInstance(MobEffects.f_19597_, (int) WAIT_TICKS, 2, false, false));
        ApiResult order = NpcApi.assign(survivor, new ScenarioAssignment(OWNER, encounterId,
                ScenarioOrder.WAIT, GlobalPos.m_122643_(level.m_46472_(), spot), null, 2, WAIT_TICKS, 5));
        if (!order.ok()) {
            LOGGER.warn("Rescue survivor could not be assigned: {}", order.message());
            return false;
        }
        return true;
    }

    /**
     * True only when the npc's current assignment has OWNER and this encounter id; a null
     * encounter id returns false before equals is called.
     */
    private static boolean isRescueActor(LivingEntity npc, UUID encounterId) {
        return encounterId != null && NpcApi.assignment(npc)
                .filter(a -> a.owner().equals(OWNER) && a.encounterId().equals(encounterId))
                .isPresent();
    }

    private static Optional<DialoguePage> plea(DialogueContext c) {
        if (!isRescueActor(c.npc(), c.encounterId())) {
            return Optional.empty();
        }
        // The assignment is known to be present, because isRescueActor just returned true for the
        // same npc.
        ScenarioOrder order = NpcApi.assignment(c.npc()).get().order();
        if (order != ScenarioOrder.WAIT) {
            return Optional.empty(); // already travelling with us
        }
        // No plea when the player already has an open task from this survivor, or the survivor
        // carries the rescued tag added on completion.
        Optional<TaskView> mine = NpcApi.encounterTask(c.player());
        // The player already has an open task from this survivor, or the survivor is rescued.
        if (mine.filter(t -> t.state().open() && t.giverId().equals(c.npc().m_20148_())).isPresent()
                || c.npc().m_19880_().contains("lazarusevents:rescued")) {
            return Optional.empty();
        }
        // Captured so the help option offers the task under the same encounter id this plea was
        // opened with.
        UUID encounterId = c.encounterId();
        return Optional.of(new DialoguePage(
                Component.m_237113_("Please... they got my leg. I need bandages, and someone to get me out of here."),
                List.of(
                        new DialogueOption("help", Component.m_237113_("I'll help you"), ctx -> offer(ctx, encounterId)),
                        new DialogueOption("leave", Component.m_237113_("Not now"), ctx -> {
                        }))));
    }

    /**
     * On failure, a BUSY result whose message contains "taken" means another player is helping;
     * any other BUSY points the player to their own task.
     */
    private static void offer(DialogueContext c, UUID encounterId) {
        ApiResult result = NpcApi.offerTask(c.player(), c.npc(), TASK, encounterId, safePoint(c.player(), c.npc()));
        if (!result.ok()) {
            // Say why in the action bar.
            ServerPlayer player = c.player();
            String msg = switch (result.status()) {
                case BUSY -> result.message().contains("taken") ? "Someone else is already helping them."
                        : "Finish or abandon your current encounter task first (journal).";
                default -> "They can't go with you right now.";
            };
            player.m_5661_(Component.m_237113_(msg), true);
        }
    }

    /**
     * Example: survivor at (0,64,0), player at (3,70,4); the flattened difference (3,0,4)
     * normalises to (0.6,0,0.8), times 40 gives (24,0,32), so the point is (24,?,32) with Y from
     * the heightmap.
     */
    private static GlobalPos safePoint(ServerPlayer player, LivingEntity npc) {
        // SAFE_DISTANCE blocks from the survivor toward the player's side, at surface height.
        ServerLevel level = player.m_284548_();
        Vec3 away = player.m_20182_().m_82546_(npc.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        // Within one block horizontally the direction is undefined, so east (+x) is used.
        if (away.m_82556_() < 1.0) {
            away = new Vec3(1, 0, 0);
        }
        Vec3 point = npc.m_20182_().m_82549_(away.m_82541_().m_82490_(SAFE_DISTANCE));
        int x = (int) Math.floor(point.f_82479_);
        int z = (int) Math.floor(point.f_82481_);
        BlockPos pos;
        // x >> 4 and z >> 4 give chunk coordinates (floor division, correct for negatives); the
        // check only reads an already loaded chunk, so the heightmap query never forces one.
        if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
            // Chunk not loaded: fall back to the player's position.
            pos = player.m_20183_();
        } else {
            pos = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        }
        return GlobalPos.m_122643_(level.m_46472_(), pos);
    }

    /**
     * Only the rescue survivor thanks; the single farewell option does nothing.
     */
    private static Optional<DialoguePage> thanks(DialogueContext c) {
        if (!isRescueActor(c.npc(), c.encounterId())) {
            return Optional.empty();
        }
        return Optional.of(new DialoguePage(
                Component.m_237113_("We made it. Thank you... I won't forget this."),
                List.of(new DialogueOption("bye", Component.m_237113_("Stay safe"), ctx -> {
                }))));
    }

    /**
     * Looks in the player's current level only; returns null if the entity is absent there, not a
     * Mob, or dead.
     */
    private static Mob survivor(ServerPlayer player, UUID id) {
        Entity entity = player.m_284548_().m_8791_(id);
        return entity instanceof Mob mob && mob.m_6084_() ? mob : null;
    }

    // ---- Event listeners ----
    static final class Listener {
        @SubscribeEvent
        public void rescueProgress(NpcApiEvents.TaskProgress event) {
            // Only the stage key reaching 1, meaning the deliver stage is finished, starts the
            // escort.
            if (!event.getTaskId().equals(TASK) || !"stage".equals(event.getKey()) || event.getValue() != 1) {
                return;
            }
            // Stage 0 -> 1: both bandages delivered; now the escort begins.
            ServerPlayer player = event.getPlayer();
            Optional<TaskView> task = NpcApi.encounterTask(player);
            if (task.isEmpty()) {
                return;
            }
            // The task's giver is the npc passed to offerTask in offer, i.e. the survivor.
            Mob survivor = survivor(player, task.get().giverId());
            if (survivor == null) {
                return;
            }
            // Treated: clear the slowdown, restore some health and start following.
            survivor.m_21195_(MobEffects.f_19597_);
            // Never lowers health: with max 20, health 8 becomes 14 and health 16 stays 16.
            survivor.m_21153_(Math.max(survivor.m_21223_(), survivor.m_21233_() * 0.7F));
            // Replaces the WAIT order, so plea returns nothing while the survivor follows this
            // player.
            ApiResult follow = NpcApi.assign(survivor, new ScenarioAssignment(OWNER, event.getEncounterId(),
                    ScenarioOrder.FOLLOW_PLAYER, GlobalPos.m_122643_(survivor.m_9236_().m_46472_(), survivor.m_20183_()),
                    player.m_20148_(), 4, FOLLOW_TICKS, 5));
            if (follow.ok()) {
                player.m_213846_(Component.m_237113_(
                        "The bandages hold. Lead them to the safe point; the journal has the coordinates."));
            } else {
                LOGGER.warn("Rescue follow order refused: {}", follow.message());
            }
        }

        @SubscribeEvent
        public void rescueState(NpcApiEvents.TaskStateChanged event) {
            if (!event.getTaskId().equals(TASK)) {
                return;
            }
            ServerPlayer player = event.getPlayer();
            Optional<TaskView> task = NpcApi.encounterTask(player);
            // Null when the player has no encounter task or the survivor is gone or dead; each
            // case below checks it.
            Mob survivor = task.map(t -> survivor(player, t.giverId())).orElse(null);
            UUID encounterId = event.getEncounterId();
            switch (event.getTo()) {
                case COMPLETED -> {
                    if (survivor == null) {
                        return; // no reward, no thanks dialogue
                    }
                    // Marked rescued, then waits at the safe point for a while.
                    survivor.m_20049_("lazarusevents:rescued");
                    // Renewing the assignment before openDialogue keeps OWNER and this encounter
                    // id on the survivor, which thanks requires; the wait lasts 12000 ticks (10
                    // minutes).
                    NpcApi.assign(survivor, new ScenarioAssignment(OWNER, encounterId,
                            ScenarioOrder.WAIT, GlobalPos.m_122643_(survivor.m_9236_().m_46472_(),
                                    survivor.m_20183_()), null, 3, 12000L, 5));
                    // Reputation with the survivor's faction, unless independent.
                    NpcApi.identity(survivor)
                            .map(NpcIdentityView::faction)
                            .filter(f -> !"independent".equals(f))
                            .ifPresent(faction -> NpcApi.adjustReputation(player, faction, 5, REWARD_REASON, encounterId));
                    NpcApi.openDialogue(player, survivor, DialogueTrigger.TASK_COMPLETE);
                    HavenRefuge.rescued(player, survivor);
                    LOGGER.info("Gartelio Events: rescue {} completed by {}", encounterId, player.m_36316_().getName());
                }
                // The survivor keeps whatever order it currently has.
                case FAILED -> LOGGER.info("Gartelio Events: rescue {} failed ({})", encounterId, event.getReason());
                case ABANDONED, EXPIRED -> {
                    // Back to waiting where they stand.
                    if (survivor != null && event.getFrom() != TaskState.OFFERED) {
                        NpcApi.assign(survivor, new ScenarioAssignment(OWNER, encounterId,
                                ScenarioOrder.WAIT, GlobalPos.m_122643_(survivor.m_9236_().m_46472_(),
                                survivor.m_20183_()), null, 2, WAIT_TICKS, 5));
                    }
                }
                default -> {
                }
            }
        }
    }
}
