/*
 * Runs the last defense encounter on top of the NPC API. register adds the hold task and the
 * defenders' dialogue. place builds the scenery and gives survivor NPCs a guard order anchored at
 * the post, and call offers the task to a player who talks to one of them. While the task is open,
 * HOLD counts time near the post, and the Listener turns counter values 1, 40 and 80 into infected
 * waves around the post resolved by post. Defender deaths are announced and fail the encounter's
 * tasks once none remain, and completion grants faction reputation scaled by the survivors.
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
import com.gartelio.npcs.api.task.TaskContext;
import com.gartelio.npcs.api.task.TaskDefinition;
import com.gartelio.npcs.api.task.TaskObjective;
import com.gartelio.npcs.api.task.TaskState;
import com.gartelio.npcs.api.task.TaskView;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Survivors hold a barricade against the infected. Their offer is a {@link TaskDefinition.DeathPolicy#FAIL}
 * "Hold the line" task: standing within 24 blocks of the barricade for two minutes completes it. Infected
 * arrive in three waves during the hold, and the task fails for everyone if all defenders die.
 */
final class LastDefenseEncounter {
    static final String TYPE = "lastdefense";
    /**
     * Owner id on the guard assignments; isDefender and defenseDied match on it to tell this
     * encounter's actors from others.
     */
    static final ResourceLocation OWNER = ApiSupport.id(TYPE);
    static final ResourceLocation TASK = ApiSupport.id(TYPE + "_hold");
    /**
     * Reason id passed to ApiSupport.failTasks when the last defender dies.
     */
    static final ResourceLocation OVERRUN = ApiSupport.id("overrun");
    /**
     * CALL names the dialogue; HELD is the reason id for the reputation grant on completion.
     */
    private static final ResourceLocation CALL = ApiSupport.id(TYPE + "_call");
    private static final ResourceLocation HELD = ApiSupport.id(TYPE + "_held");

    /** Hold time in seconds; waves start at the first second, at one third and at two thirds. */
    static final int HOLD_SECONDS = 120;

    /**
     * Block distance from the post within which HOLD counts; defenseProgress waves are placed
     * separately at 14 to 24 blocks.
     */
    private static final int PRESENCE = 24;
    /**
     * Length of each guard order: 24000 ticks, one in-game day.
     */
    private static final long ORDER_TICKS = 24000L;

    /** Survivor variant sets, one per faction; defenders are drawn from a single set. */
    private static final String[][] FACTIONS = {
            {"1", "2", "3"}, {"4", "5", "6"}, {"7", "8"},
    };

    private LastDefenseEncounter() {}

    static void register() {
        // Registers the task with HOLD as objective, DeathPolicy.FAIL and two item stacks, then
        // the INTERACT dialogue built by call. Each ApiResult is only logged, so a failed
        // registration leaves the encounter without that task or dialogue.
        ApiSupport.log("last defense registration", NpcApi.registerTask(new TaskDefinition(TASK,
                Component.m_237113_("Hold the line"),
                Component.m_237113_("Stay at the barricade with the defenders for two minutes while the infected come in waves."),
                HOLD, 6000L, TaskDefinition.DeathPolicy.FAIL, false, false,
                ApiSupport.items(ApiSupport.stack("apocalypsenow:canned_food", 3),
                        ApiSupport.stack("apocalypsenow:bandage", 2)), null, 0)));
        ApiSupport.log("last defense registration", NpcApi.registerDialogue(new DialogueDefinition(CALL,
                Set.of(DialogueTrigger.INTERACT), 50, LastDefenseEncounter::call)));
    }

    /**
     * Adds one to the "held" counter per tick call while the player stands near the destination.
     * Time spent away pauses progress without resetting it.
     */
    private static final TaskObjective HOLD = new TaskObjective() {
        @Override public void tick(TaskContext c) {
            // Counting stops at HOLD_SECONDS, so this code never pushes the counter past 120, and
            // each wave value is reached once per task.
            if (c.counter("held") >= HOLD_SECONDS) {
                return;
            }
            // With no destination, a different dimension or more than PRESENCE blocks away, the
            // player is not counted as standing.
            boolean standing = c.destination()
                    .filter(d -> d.m_122640_() == c.player().m_9236_().m_46472_()
                            && c.player().m_20183_().m_123314_(d.m_122646_(), PRESENCE)).isPresent();
            if (standing) {
                c.addCounter("held", 1);
            }
        }
        @Override public boolean complete(TaskContext c) {
            return c.counter("held") >= HOLD_SECONDS;
        }
        // The shown value is clamped; for example, 45 reads "Hold the barricade: 45/120 s (stay
        // within 24 blocks)".
        @Override public Component progress(TaskContext c) {
            return Component.m_237113_("Hold the barricade: " + Math.min(HOLD_SECONDS, c.counter("held"))
                    + "/" + HOLD_SECONDS + " s (stay within " + PRESENCE + " blocks)");
        }
    };

    /** Barricade scenery plus three defenders of one faction guarding the post. */
    static boolean place(ServerLevel level, BlockPos pos, int rotation, UUID encounterId) {
        // If the scenery cannot be built, placement fails before any defender spawns.
        if (!EncounterScenery.build(level, pos, "gunfire", rotation)) {
            return false;
        }
        // One faction is drawn per encounter, so all three defenders come from the same variant
        // set.
        String[] variants = FACTIONS[ThreadLocalRandom.current().nextInt(FACTIONS.length)];
        int defenders = 0;
        int spawns = 3;
        for (int i = 0; i < spawns; i++) {
            // The first defender stands at the post; the second and third are offset 2 and -2
            // along the rotation. If the offset block or the one above it fails the block-state
            // check, that defender spawns at the post instead.
            BlockPos at = i == 0 ? pos : EncounterScenery.offset(pos, rotation, i == 1 ? 2 : -2, 0);
            if (!level.m_8055_(at).m_60795_() || !level.m_8055_(at.m_7494_()).m_60795_()) {
                at = pos;
            }
            String variant = variants[ThreadLocalRandom.current().nextInt(variants.length)];
            Entity entity = GartelioEvents.spawn(level, at, "apocalypsenow:survivor_" + variant, encounterId, true);
            if (entity instanceof Mob defender) {
                // The GUARD_AREA anchor set here is the post that call, post and defenseDied later
                // read back.
                ApiResult order = NpcApi.assign(defender, new ScenarioAssignment(OWNER, encounterId,
                        ScenarioOrder.GUARD_AREA, GlobalPos.m_122643_(level.m_46472_(), pos), null,
                        6, ORDER_TICKS, 5));
                if (order.ok()) {
                    defenders++;
                } else {
                    ApiSupport.LOGGER.warn("Last defense: defender not assigned: {}", order.message());
                }
            }
        }
        // Placement fails unless at least two defenders both spawned as a Mob and were assigned.
        // For example, one failed spawn plus one refused assignment leaves only one defender.
        return defenders >= 2;
    }

    private static boolean isDefender(LivingEntity npc, UUID encounterId) {
        // True only for an assignment owned by OWNER with the same encounter id; a null id always
        // gives false.
        return encounterId != null && NpcApi.assignment(npc)
                .filter(a -> a.owner().equals(OWNER) && a.encounterId().equals(encounterId)).isPresent();
    }

    private static Optional<DialoguePage> call(DialogueContext c) {
        // An empty result for non-defenders lets other dialogues answer.
        if (!isDefender(c.npc(), c.encounterId())) {
            return Optional.empty();
        }
        UUID encounterId = c.encounterId();
        // A player who already has an open task for this encounter gets a short brush-off page
        // instead of a second offer.
        Optional<TaskView> mine = NpcApi.encounterTask(c.player())
                .filter(t -> t.state().open() && t.encounterId().equals(encounterId));
        if (mine.isPresent()) {
            return Optional.of(new DialoguePage(Component.m_237113_(
                    "Don't stand there talking, keep them off the barricade!"),
                    List.of(new DialogueOption("ok", Component.m_237113_("On it"), ctx -> {}))));
        }
        // The get() is reached only after isDefender has confirmed an assignment.
        BlockPos post = NpcApi.assignment(c.npc()).get().anchor().m_122646_();
        return Optional.of(new DialoguePage(Component.m_237113_("They're coming, a whole pack of them. "
                + "We can hold this barricade, but not with three guns. Stay with us?"),
                List.of(
                        new DialogueOption("hold", Component.m_237113_("I'll hold with you"), ctx -> {
                            // The destination is the defender's anchor in the player's current
                            // dimension, which is what HOLD measures against. Only a BUSY result
                            // is reported, as an action-bar hint.
                            ApiResult offer = NpcApi.offerTask(ctx.player(), ctx.npc(), TASK, encounterId,
                                    GlobalPos.m_122643_(ctx.player().m_9236_().m_46472_(), post));
                            if (offer.status() == ApiResult.Status.BUSY) {
                                ctx.player().m_5661_(Component.m_237113_(
                                        "Finish or abandon your current encounter task first (journal)."), true);
                            }
                        }),
                        new DialogueOption("leave", Component.m_237113_("You're on your own"), ctx -> {}))));
    }

    /** The barricade spot, taken from the player's task giver when there is one, else from the encounter. */
    private static Optional<BlockPos> post(ServerPlayer player, UUID encounterId) {
        // Looks up the task giver by id in the player's level and uses its anchor when its
        // assignment is for this encounter. If the giver is not found or no longer matches, the
        // post falls back to the encounter's stored position from the server level's EventData.
        Optional<BlockPos> fromGiver = NpcApi.encounterTask(player)
                .map(t -> player.m_284548_().m_8791_(t.giverId()))
                .filter(entity -> entity instanceof LivingEntity)
                .map(entity -> (LivingEntity) entity)
                .flatMap(NpcApi::assignment)
                .filter(a -> a.encounterId().equals(encounterId))
                .map(a -> a.anchor().m_122646_());
        if (fromGiver.isPresent()) {
            return fromGiver;
        }
        return EventData.get(player.m_20194_().m_129783_()).encounters.stream()
                .filter(e -> e.id.equals(encounterId)).map(e -> e.pos).findFirst();
    }

    /** Infected per wave: grows with the wave number and, by up to four, with the day. */
    static int waveSize(int number, long day) {
        // For example, wave 2 on day 25 gives 3 + 6 + 2 = 11 infected; from day 40 the full 4 is
        // added, so wave 3 reaches 16.
        return 3 + 3 * number + (int) Math.min(4L, day / 10L);
    }

    /** Spawn a wave on a ring 14-24 blocks around the post. Returns how many were placed. */
    static int wave(ServerLevel level, BlockPos post, UUID encounterId, int number) {
        int wanted = waveSize(number, level.m_46468_() / 24000L);
        int spawned = 0;
        double base = ThreadLocalRandom.current().nextDouble(Math.PI * 2);
        // Allows three tries per wanted infected; a failed try does not move the angle on, so the
        // next try reuses the same arc step with new jitter.
        for (int i = 0; i < wanted * 3 && spawned < wanted; i++) {
            // Each placed infected steps 0.45 radians from a random base, with up to 0.2 of
            // jitter. The wave fans along an arc rather than closing the ring: 11 infected span
            // about 4.5 radians.
            double angle = base + spawned * 0.45 + ThreadLocalRandom.current().nextDouble(-0.2, 0.2);
            BlockPos at = ApiSupport.ring(level, post, 14.0 + ThreadLocalRandom.current().nextDouble(10.0), angle);
            // Every third placed infected, at counts 2, 5, 8 and so on, is a runner numbered 34 to
            // 43; the rest are walkers numbered 1 to 20.
            boolean runner = spawned % 3 == 2;
            String type = runner
                    ? "apocalypsenow:runner_" + (34 + ThreadLocalRandom.current().nextInt(10))
                    : "apocalypsenow:walker_" + (1 + ThreadLocalRandom.current().nextInt(20));
            if (at != null && GartelioEvents.spawn(level, at, type, encounterId, false) != null) {
                spawned++;
            }
        }
        if (spawned < wanted) {
            // Not every ring spot can be used, so a wave may come up short.
            ApiSupport.LOGGER.debug("Wave {} at {}: {}/{} infected placed", number, post, spawned, wanted);
        }
        return spawned;
    }

    static final class Listener {
        @SubscribeEvent
        public void defenseProgress(NpcApiEvents.TaskProgress event) {
            if (!event.getTaskId().equals(TASK) || !"held".equals(event.getKey())) {
                return;
            }
            // HOLD_SECONDS / 3 and 2 * HOLD_SECONDS / 3 are the constants 40 and 80. Any other
            // counter value means no wave.
            int number = switch (event.getValue()) {
                case 1 -> 1;
                case HOLD_SECONDS / 3 -> 2;
                case 2 * HOLD_SECONDS / 3 -> 3;
                default -> 0;
            };
            if (number == 0) {
                return;
            }
            ServerLevel level = event.getPlayer().m_284548_();
            // Waves follow each player's own counter, so every player holding the task brings a
            // separate set of waves. Without a resolvable post, neither wave nor message happens.
            post(event.getPlayer(), event.getEncounterId()).ifPresent(post -> {
                wave(level, post, event.getEncounterId(), number);
                event.getPlayer().m_213846_(Component.m_237113_(switch (number) {
                    case 1 -> "Here they come!";
                    case 2 -> "Another wave, from the street!";
                    default -> "This is the last of them. Hold!";
                }).m_130938_(style -> style.m_178520_(0xD48968)));
            });
        }

        @SubscribeEvent
        public void defenseDied(NpcApiEvents.ScenarioActorDied event) {
            // Ignores actors of other scenarios and NPCs not in a server level.
            if (!event.getAssignment().owner().equals(OWNER) || !(event.getNpc().m_9236_() instanceof ServerLevel level)) {
                return;
            }
            UUID encounterId = event.getAssignment().encounterId();
            BlockPos post = event.getAssignment().anchor().m_122646_();
            String name = NpcApi.identity(event.getNpc()).map(NpcIdentityView::name).orElse("A defender");
            // Counts the other defenders of this encounter within 32 blocks of the post, leaving
            // out the dying NPC. A defender standing farther away is not counted, so its encounter
            // can fail while it lives.
            int left = (int) ApiSupport.actors(level, encounterId, Vec3.m_82512_(post), 32.0).stream()
                    .filter(mob -> mob != event.getNpc() && isDefender(mob, encounterId)).count();
            for (ServerPlayer player : level.m_6907_()) {
                // Only players within 48 blocks of the post hear about the loss.
                if (player.m_20183_().m_123314_(post, 48.0)) {
                    player.m_213846_(Component.m_237113_(name + " is down!"
                            + (left > 0 ? " " + left + " left at the barricade." : ""))
                            .m_130938_(style -> style.m_178520_(0xD46868)));
                }
            }
            if (left == 0) {
                // No defenders left: the hold is lost.
                ApiSupport.failTasks(level, encounterId, OVERRUN);
            }
        }

        @SubscribeEvent
        public void defenseState(NpcApiEvents.TaskStateChanged event) {
            if (!event.getTaskId().equals(TASK) || event.getTo() != TaskState.COMPLETED) {
                return;
            }
            ServerPlayer player = event.getPlayer();
            ServerLevel level = player.m_284548_();
            UUID encounterId = event.getEncounterId();
            post(player, encounterId).ifPresent(post -> {
                // Survivors are the defenders of this encounter within 32 blocks of the post when
                // the task completes.
                List<Mob> defenders = ApiSupport.actors(level, encounterId, Vec3.m_82512_(post), 32.0).stream()
                        .filter(mob -> isDefender(mob, encounterId)).toList();
                int alive = defenders.size();
                // Reputation goes to the faction of the first defender found, unless it is
                // "independent". The amount is 2 per survivor capped at 6: two alive give 4, three
                // give 6. With none alive no reputation is granted, though the message still
                // reports 0.
                defenders.stream().findFirst().flatMap(NpcApi::identity)
                        .map(view -> view.faction())
                        .filter(faction -> !"independent".equals(faction))
                        .ifPresent(faction -> NpcApi.adjustReputation(player, faction, Math.min(6, 2 * alive),
                                HELD, encounterId));
                player.m_213846_(Component.m_237113_("The line held. " + alive
                        + " of the defenders made it.").m_130938_(style -> style.m_178520_(0x8FCB91)));
                ApiSupport.LOGGER.info("Gartelio Events: last defense {} held by {} with {} defenders",
                        encounterId, player.m_36316_().getName(), alive);
            });
        }
    }
}
