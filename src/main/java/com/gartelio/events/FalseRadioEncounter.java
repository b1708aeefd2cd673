package com.gartelio.events;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcApi;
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

import java.util.ArrayList;
import java.util.Comparator;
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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * False-radio encounter: a supply cache guarded by looters who lured the
 * player with a distress call. A player who comes near is confronted by one
 * looter and may pay, bluff (a coin flip: the looters either fall back or
 * ignore it), fight for the cargo (task lifecycle via NpcApi) or walk away.
 */
final class FalseRadioEncounter {

    static final String TYPE = "falseradio";
    static final ResourceLocation OWNER = ApiSupport.id("falseradio");
    /** Task id: drive the looters away from the cargo. */
    static final ResourceLocation TASK = ApiSupport.id("falseradio_cargo");
    /** Dialogue id: the payment demand. */
    private static final ResourceLocation DEMAND = ApiSupport.id("falseradio_demand");
    private static final ResourceLocation BRIBE = ApiSupport.id("falseradio_bribe");
    private static final ResourceLocation BLUFF = ApiSupport.id("falseradio_bluff");
    private static final ResourceLocation CONFRONT = ApiSupport.id("falseradio_confront");

    /** Distance from the cargo at which a looter walks over to the player. */
    static final int APPROACH_RADIUS = 20;
    /** How long the approaching looter's passage and follow order last. */
    private static final long TALK_TICKS = 600L;
    /** Cans of food demanded as payment. */
    private static final int BRIBE_FOOD = 3;
    /** Search radius for the camp's looters. */
    private static final int CARGO_RADIUS = 32;
    /**
     * Guard orders last 24000 ticks; confront re-issues a guard order to any looter left without
     * one from OWNER.
     */
    private static final long ORDER_TICKS = 24000L;

    private FalseRadioEncounter() {
    }

    /**
     * Registration results are only logged, so a rejected task or dialogue does not stop the rest
     * of registration.
     */
    static void register() {
        ApiSupport.log("false radio registration", NpcApi.registerTask(new TaskDefinition(TASK,
                Component.m_237113_("Take back the cargo"),
                Component.m_237113_("The distress call was bait. Drive the looters away from the supply "
                        + "camp: kill them, rout them or make them surrender."),
                DRIVE_OFF, 6000L, TaskDefinition.DeathPolicy.PERSIST, false, false,
                ApiSupport.items(ApiSupport.stack("apocalypsenow:canned_food", 2)),
                "wardens", 2)));
        // THREAT is the trigger confront opens once the walking looter is close. INTERACT lets a
        // player start the demand by interacting with a looter.
        ApiSupport.log("false radio registration",
                NpcApi.registerDialogue(new DialogueDefinition(DEMAND,
                        Set.of(DialogueTrigger.INTERACT, DialogueTrigger.THREAT), 50,
                        FalseRadioEncounter::demand)));
    }

    /**
     * The task completes when the player is in its destination's dimension and no looters remain
     * within CARGO_RADIUS of it.
     */
    private static final TaskObjective DRIVE_OFF = new TaskObjective() {
        // The destination, when the player is in its dimension.
        private Optional<GlobalPos> here(TaskContext c) {
            return c.destination().filter(d -> d.m_122640_() == c.player().m_9236_().m_46472_());
        }

        // Counts 0 when there is no destination or when the player is in a different dimension
        // from it.
        private long left(TaskContext c) {
            return here(c)
                    .map(d -> looters(c.player().m_284548_(), c.encounterId(), d.m_122646_()).size())
                    .orElse(0);
        }

        @Override
        public boolean complete(TaskContext c) {
            // The destination check matters because left also returns 0 without a destination or
            // from another dimension.
            return here(c).isPresent() && left(c) == 0;
        }

        @Override
        public Component progress(TaskContext c) {
            return Component.m_237113_("Drive the looters off the cargo: " + left(c) + " left");
        }
    };

    /** The looters currently camped by the cargo. */
    static List<Mob> looters(ServerLevel level, UUID encounterId, BlockPos cargo) {
        // Keeps only this encounter's actors within CARGO_RADIUS of the cargo block's centre whose
        // identity role is "looter" and who have not surrendered. Mobs without an identity are
        // dropped.
        return ApiSupport.actors(level, encounterId, Vec3.m_82512_(cargo), CARGO_RADIUS).stream()
                .filter(m -> NpcApi.identity(m).map(i -> i.role().equals("looter")).orElse(false))
                .filter(m -> !HostileLore.surrendered(m))
                .toList();
    }

    // ----- Encounter lifecycle --------------------------------------------

    /** Scenery + a guard band around the cargo; succeeds with at least two guards. */
    static boolean place(ServerLevel level, BlockPos pos, int rotation, UUID encounterId) {
        // If the scenery fails, nothing is spawned.
        if (!EncounterScenery.build(level, pos, "cache", rotation)) {
            return false;
        }
        int guards = 0;
        // Three spots are tried and two assigned guards are enough, so one spot may fail.
        for (BlockPos spot : new BlockPos[] {
                EncounterScenery.offset(pos, rotation, 4, 1),
                EncounterScenery.offset(pos, rotation, -4, 2),
                EncounterScenery.offset(pos, rotation, 1, -4)}) {
            // Clamp the spawn into the scenery chunk (the offsets can land just
            // over the border), then try a few nearby spots that stay in that chunk.
            Mob guard = null;
            // Clamps x and z into the 16-block chunk that holds pos. Example: pos.x = 37 gives a
            // chunk base of 32 and a range of 32..47, so a spot at x = 50 becomes 47. The shift
            // rounds negative coordinates down too (-5 gives -16).
            BlockPos inside = new BlockPos(
                    Math.max(pos.m_123341_() >> 4 << 4, Math.min((pos.m_123341_() >> 4 << 4) + 15, spot.m_123341_())),
                    spot.m_123342_(),
                    Math.max(pos.m_123343_() >> 4 << 4, Math.min((pos.m_123343_() >> 4 << 4) + 15, spot.m_123343_())));
            // Tries the clamped spot and then up to four neighbours. Integer division gives
            // offsets (0,0,1), (1,0,0), (-1,0,1), (2,0,0).
            for (int t = 0; t < 5 && guard == null; t++) {
                BlockPos at = t == 0 ? inside
                        : inside.m_7918_(t % 2 == 0 ? t / 2 : -t / 2, 0, t % 2 == 0 ? 0 : 1);
                // A clamped spot on the chunk edge can step out of the chunk, so such candidates
                // are skipped.
                if (at.m_123341_() >> 4 != pos.m_123341_() >> 4
                        || at.m_123343_() >> 4 != pos.m_123343_() >> 4) {
                    continue;
                }
                // Picks one of five looter variants, numbered 1 to 5.
                Entity spawned = GartelioEvents.spawn(level, at,
                        "apocalypsenow:looter_" + (1 + ThreadLocalRandom.current().nextInt(5)), encounterId, true);
                if (spawned instanceof Mob m) {
                    guard = m;
                }
            }
            // This spot is given up, and the remaining spots can still reach two guards.
            if (guard == null) {
                ApiSupport.LOGGER.warn("False radio could not spawn guard at {} near {} (loaded={})",
                        spot, pos, level.m_46749_(spot));
                continue;
            }
            // Only guards whose assignment succeeds count toward the two.
            ApiResult order = guard(guard, encounterId, pos);
            if (order.ok()) {
                guards++;
            } else {
                ApiSupport.LOGGER.warn("False radio: looter not assigned: {}", order.message());
            }
        }
        return guards >= 2;
    }

    /**
     * The GUARD_AREA anchor is the cargo, in the looter's own dimension. demand later reads this
     * anchor back as the cargo position.
     */
    private static ApiResult guard(Mob looter, UUID encounterId, BlockPos cargo) {
        return NpcApi.assign(looter, new ScenarioAssignment(OWNER, encounterId,
                ScenarioOrder.GUARD_AREA, GlobalPos.m_122643_(looter.m_9236_().m_46472_(), cargo),
                null, 10, ORDER_TICKS, 5));
    }

    /** Per-player confront tag: this looter is walking over to that player. */
    private static String confrontingTag(ServerPlayer player) {
        // The player UUID keeps each player's walk separate. The tag lives on the looter mob.
        return "lazarusevents:confronting:" + player.m_20148_();
    }

    /** Per-player memory: this player has already been confronted at this camp. */
    private static String confrontedTag(ServerPlayer player) {
        // This tag is put on every looter present at the time of the demand. Any one of them
        // carrying it marks the player as done.
        return "lazarusevents:confronted:" + player.m_20148_();
    }

    /**
     * Server tick: when a player comes within APPROACH_RADIUS of the cargo,
     * the nearest looter walks over; once within 5 blocks it opens the demand
     * dialogue. Each player is confronted only once per camp.
     */
    static void confront(ServerLevel level, UUID encounterId, BlockPos cargo) {
        // An empty camp does nothing, so the min(...).get() below always finds a looter.
        List<Mob> all = looters(level, encounterId, cargo);
        if (all.isEmpty()) {
            return;
        }
        // re-issue the guard order to any looter that no longer has one from this encounter
        for (Mob looter : all) {
            // Covers expired guard orders, orders from other owners, and the speaker after its
            // follow order ends.
            if (NpcApi.assignment(looter).filter(a -> a.owner().equals(OWNER)).isEmpty()) {
                guard(looter, encounterId, cargo);
            }
        }
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_7500_() || player.m_5833_() || !player.m_6084_()) {
                continue;
            }
            String done = confrontedTag(player);
            String mine = confrontingTag(player);
            // The tag is checked on any looter because it was put on all of them. Looters that
            // have since died do not clear it.
            if (all.stream().anyMatch(m -> m.m_19880_().contains(done))) {
                continue; // this player already got their chance at this camp
            }
            Optional<Mob> walker = all.stream()
                    .filter(m -> m.m_19880_().contains(mine)).findFirst();
            if (walker.isPresent()) {
                Mob looter = walker.get();
                boolean walking = NpcApi.assignment(looter)
                        .filter(a -> a.order() == ScenarioOrder.FOLLOW_PLAYER).isPresent();
                // The looter talks within 5 blocks. Once its order is no longer FOLLOW_PLAYER, for
                // example after TALK_TICKS, a looter still out of range gives up.
                if (looter.m_20270_(player) <= 5.0f || !walking) {
                    // This path does not mark the player done, so the player can be approached
                    // again on a later tick.
                    if (looter.m_20270_(player) > 5.0f) {
                        // the follow order ran out before reaching the player: back to the post
                        looter.m_20137_(mine);
                        guard(looter, encounterId, cargo);
                        continue;
                    }
                    // close enough: make the demand
                    NpcApi.openDialogue(player, looter, DialogueTrigger.THREAT);
                    // mark the whole camp so this player is confronted only once,
                    // then send the speaker back to its post
                    all.forEach(m -> m.m_20049_(done));
                    looter.m_20137_(mine);
                    guard(looter, encounterId, cargo);
                    continue;
                }
            } else {
                // A walk starts only for players inside APPROACH_RADIUS who have no open task from
                // this encounter. Players already fighting for the cargo are not stopped to talk.
                if (!player.m_20183_().m_123314_(cargo, APPROACH_RADIUS)
                        || NpcApi.encounterTask(player)
                                .filter(t -> t.state().open() && t.encounterId().equals(encounterId)).isPresent()) {
                    continue;
                }
                Mob picked = all.stream().min(Comparator.comparingDouble(
                        m -> m.m_20280_(player))).get();
                picked.m_20049_(mine);
                // Passage and the follow order both last TALK_TICKS (600 ticks).
                NpcApi.grantPassage(player, picked, TALK_TICKS, CONFRONT);
                // the remaining guards keep holding the camp; only this one walks over
                NpcApi.assign(picked, new ScenarioAssignment(OWNER, encounterId,
                        ScenarioOrder.FOLLOW_PLAYER, GlobalPos.m_122643_(level.m_46472_(), cargo),
                        player.m_20148_(), 4, TALK_TICKS, 6));
                player.m_5661_(Component.m_237113_(
                                "Someone steps out from behind the tents and walks toward you.")
                        .m_130938_(s -> s.m_178520_(0xD48968)), true);
            }
        }
    }

    /** Dialogue gate: the NPC holds an order from this encounter. */
    private static boolean isAmbusher(LivingEntity npc, UUID encounterId) {
        // A null encounter id never matches.
        return encounterId != null && NpcApi.assignment(npc)
                .filter(a -> a.owner().equals(OWNER) && a.encounterId().equals(encounterId)).isPresent();
    }

    // ----- Payment demand --------------------------------------------------

    /** Built per trigger: the bluff option is offered only once per player. */
    private static Optional<DialoguePage> demand(DialogueContext c) {
        // An empty result lets the trigger fall through for NPCs that hold no order from this
        // encounter.
        if (!isAmbusher(c.npc(), c.encounterId())) {
            return Optional.empty();
        }
        UUID encounterId = c.encounterId();
        // no demand while the player already has this encounter's task open
        if (NpcApi.encounterTask(c.player())
                .filter(t -> t.state().open() && t.encounterId().equals(encounterId)).isPresent()) {
            return Optional.empty();
        }
        // isAmbusher has just confirmed an assignment exists. Guard and follow orders both anchor
        // at the cargo, a retreat order does not, so the encounter's own position comes first.
        GlobalPos anchor = NpcApi.assignment(c.npc()).get().anchor();
        BlockPos cargo = EventData.get(c.player().m_20194_().m_129783_()).encounters.stream()
                .filter(e -> e.id.equals(encounterId)).map(e -> e.pos).findFirst().orElse(anchor.m_122646_());
        // The bluff tag is per player. Here it is checked on the speaking looter only, but bluff
        // puts it on the whole crew.
        String bluffedTag = "lazarusevents:bluffed:" + c.player().m_20148_();
        List<DialogueOption> opts = new ArrayList<>();
        opts.add(new DialogueOption("pay", Component.m_237113_(
                "Pay (" + BRIBE_FOOD + " canned food)"), ctx -> pay(ctx, encounterId, cargo)));
        if (!c.npc().m_19880_().contains(bluffedTag)) {
            opts.add(new DialogueOption("bluff", Component.m_237113_("\"A patrol is right behind me\""),
                    ctx -> bluff(ctx, encounterId, cargo, bluffedTag)));
        }
        opts.add(new DialogueOption("fight", Component.m_237113_("The cargo is mine"), ctx -> {
            ApiResult result = NpcApi.offerTask(ctx.player(), ctx.npc(), TASK, encounterId,
                    GlobalPos.m_122643_(ctx.player().m_9236_().m_46472_(), cargo));
            // A BUSY result means the player already holds an encounter task. Other failures are
            // silent.
            if (result.status() == ApiResult.Status.BUSY) {
                ctx.player().m_5661_(Component.m_237113_(
                        "Finish or abandon your current encounter task first (journal)."), true);
            }
        }));
        // Nothing happens, but the camp is already marked, so no looter walks over to this player
        // again.
        opts.add(new DialogueOption("leave", Component.m_237113_("Walk away"), ctx -> {
        }));
        return Optional.of(new DialoguePage(Component.m_237113_(
                "Heard our little distress call, huh? Nobody's hurt here. "
                        + "Empty your pockets: " + BRIBE_FOOD + " cans of food."), opts));
    }

    private static void pay(DialogueContext c, UUID encounterId, BlockPos cargo) {
        Item food = ApiSupport.stack("apocalypsenow:canned_food", 1).m_41720_();
        Inventory inventory = c.player().m_150109_();
        // The can count is checked before anything is removed, so payment is all or nothing.
        if (inventory.m_18947_(food) < BRIBE_FOOD) {
            c.player().m_5661_(Component.m_237113_("You don't have " + BRIBE_FOOD + " cans of food."), true);
            return;
        }
        int stillToTake = BRIBE_FOOD;
        // Takes from slots in index order, across several stacks. Example: with stacks of 2 and 5
        // cans, it takes 2 and then 1.
        for (int i = 0; i < inventory.m_6643_() && stillToTake > 0; i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (stack.m_150930_(food)) {
                int taken = Math.min(stillToTake, stack.m_41613_());
                stack.m_41774_(taken);
                stillToTake -= taken;
            }
        }
        // sync the changed inventory to the client
        c.player().f_36095_.m_38946_();
        // Payment grants 6000 ticks of passage only. The cargo is not handed over.
        NpcApi.grantPassage(c.player(), c.npc(), 6000L, BRIBE);
        c.player().m_213846_(Component.m_237113_(
                "They take the food and wave you off. The cargo stays with them."));
    }

    private static void bluff(DialogueContext c, UUID encounterId, BlockPos cargo, String bluffedTag) {
        ServerLevel level = c.player().m_284548_();
        // The crew is looked up fresh, so only looters currently at the camp are tagged and
        // ordered.
        List<Mob> crew = looters(level, encounterId, cargo);
        // the bluff can be tried only once, whatever the outcome
        crew.forEach(m -> m.m_20049_(bluffedTag));
        // The bluff works on a coin flip.
        if (ThreadLocalRandom.current().nextBoolean()) {
            // it works: the whole crew falls back for a while
            NpcApi.grantPassage(c.player(), c.npc(), 24000L / 10, BLUFF);
            // retreat point on the far side of the cargo, away from the player
            Vec3 away = Vec3.m_82512_(cargo).m_82546_(c.player().m_20182_()).m_82542_(1, 0, 1);
            // With the player almost on the cargo the direction is near zero, so +x is used
            // instead.
            if (away.m_82556_() < 1.0) {
                away = new Vec3(1, 0, 0);
            }
            Vec3 p = Vec3.m_82512_(cargo).m_82549_(away.m_82541_().m_82490_(28.0));
            // The angle is atan2(dz, dx) of the point 28 blocks out. If ring returns null, each
            // looter's retreat anchor is its own position.
            BlockPos dest = ApiSupport.ring(level, cargo, 28.0,
                    Math.atan2(p.f_82481_ - cargo.m_123343_(), p.f_82479_ - cargo.m_123341_()));
            for (Mob m : crew) {
                NpcApi.assign(m, new ScenarioAssignment(OWNER, encounterId,
                        ScenarioOrder.RETREAT, GlobalPos.m_122643_(level.m_46472_(),
                        dest == null ? m.m_20183_() : dest), null, 3, 24000L / 10, 5));
            }
            c.player().m_213846_(Component.m_237113_(
                    "They exchange looks, grab their gear and back off. The cargo is unguarded."));
        } else {
            c.player().m_213846_(Component.m_237113_("\"Nice try.\" Nobody moves.")
                    .m_130938_(s -> s.m_178520_(0xD48968)));
        }
    }

    // ----- Glue -------------------------------------------------------------

    static final class Listener {
        @SubscribeEvent
        public void radioTick(TickEvent.ServerTickEvent event) {
            // Runs once per 20 server ticks, when the tick count modulo 20 is 7, in the END phase.
            if (event.phase != TickEvent.Phase.END
                    || event.getServer().m_129921_() % 20 != 7) {
                return;
            }
            ServerLevel level = event.getServer().m_129783_();
            // Iterates a copy, so changes to the encounter list during confront do not affect this
            // loop.
            for (EventData.Encounter encounter : List.copyOf(EventData.get(level).encounters)) {
                if (TYPE.equals(encounter.type) && level.m_46749_(encounter.pos)) {
                    confront(level, encounter.id, encounter.pos);
                }
            }
        }

        @SubscribeEvent
        public void radioState(NpcApiEvents.TaskStateChanged event) {
            // Only completion gets a message. Other state changes are ignored here.
            if (event.getTaskId().equals(TASK) && event.getTo() == TaskState.COMPLETED) {
                event.getPlayer().m_213846_(Component.m_237113_("The looters are gone. The cargo is yours."));
            }
        }
    }
}
