/*
 * Runs timed NPC skirmishes between two rival factions near a faction base and pays reputation to
 * players who helped the winning side. A tick handler, doing work once per twenty calls, first
 * pays queued rewards, then either searches for an unseen, supported spot to start a fight or
 * advances the single active fight held in FactionConflictData. Starting spawns three survivors
 * per side, 24 blocks apart along x from a center, each given an assignment tagged with OWNER and
 * the fight id. finish clears those assignments, moves base stock and queues rewards. The hurt
 * handler records which side each player helped, the join handler drops stale assignments, and
 * three commands report, start or clear test fights.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.NpcFactions;
import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.ScenarioOrder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Keeps no instance state; all fight state is read from and written to FactionConflictData and
 * FactionBaseData.
 */
final class FactionSkirmish {
    /**
     * Owner id stamped on every assignment, patrol route and arming call made here, and used by
     * actorLoaded to recognise this code's assignments.
     */
    private static final ResourceLocation OWNER = ApiSupport.id("faction_skirmish");
    /**
     * Added to the level clock when a fight finishes to set nextAttempt, the earliest time tick
     * may try another automatic start.
     */
    private static final long COOLDOWN = 72000L;
    /**
     * Longest run a fight may have; the check is strict, so it ends on the first pass after more
     * than 6000 have elapsed.
     */
    private static final long DURATION = 6000L;

    @SubscribeEvent
    public void tick(TickEvent.ServerTickEvent event) {
        // Only the END phase does work, and only when the counter modulo 20 is 7, so the rest runs
        // once in every 20 calls.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 7) return;
        ServerLevel level = event.getServer().m_129783_();
        FactionConflictData data = FactionConflictData.get(level);
        long now = level.m_46467_();
        // Pending rewards stay queued until the player is online and the reputation change goes through.
        for (FactionConflictData.PendingReward reward : List.copyOf(data.rewards)) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(reward.player());
            if (player == null) continue;
            ApiResult result = NpcApi.adjustPoliticalReputation(player, reward.faction(), 3, ApiSupport.id("skirmish_assist"), reward.fight());
            if (result.ok() || result.status() == ApiResult.Status.DUPLICATE) {
                data.rewards.remove(reward);
                data.m_77762_();
            }
        }
        // With no fight running, a start is tried only once nextAttempt has passed and only while
        // now % 1200 is below 20.
        if (data.active == null) {
            if (now < data.nextAttempt || now % 1200L >= 20L) return;
            FactionBaseData bases = FactionBaseData.get(level);
            // The first player within 96 of a base whose faction has a rival with a base, and
            // whose spot starts successfully, ends the search.
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_5833_() || player.m_7500_()) continue;
                FactionBaseData.Base base = bases.near(player.m_20183_(), 96.0D);
                if (base == null) continue;
                String rival = rivalWithBase(bases, base.faction);
                if (rival == null) continue;
                BlockPos center = findSpot(level, base.pos);
                if (center != null && start(level, data, center, false, base.faction, rival)) return;
            }
            // Any failure, including no eligible player, postpones the next search by 1200.
            data.nextAttempt = now + 1200L;
            data.m_77762_();
            return;
        }
        FactionConflictData.Conflict fight = data.active;
        // While the center or either spawn line is unloaded nothing happens; started stays fixed,
        // so a fight reloaded after DURATION ends as withdrawn.
        if (!level.m_46749_(fight.pos) || !level.m_46749_(fight.pos.m_7918_(24, 0, 0)) || !level.m_46749_(fight.pos.m_7918_(-24, 0, 0))) return;
        // 9216 is 96 squared, the same radius used to pick bases; once no such player remains, the
        // fight ends with no winner.
        boolean watched = level.m_6907_().stream().anyMatch(player -> !player.m_5833_() && player.m_20238_(Vec3.m_82512_(fight.pos)) < 9216.0D);
        if (!watched || now - fight.started > DURATION) { finish(level, data, "withdrew", null); return; }
        List<Mob> first = combatants(level, fight.firstMembers), second = combatants(level, fight.secondMembers);
        if (first.isEmpty() || second.isEmpty()) {
            // Both sides out gives a draw; one side out gives the other faction the win, e.g.
            // first empty and second not yields secondFaction.
            String winner = first.isEmpty() == second.isEmpty() ? null : first.isEmpty() ? fight.secondFaction : fight.firstFaction;
            finish(level, data, winner == null ? "draw" : NpcFactions.get(winner).label() + " won", winner); return;
        }
        // Targets are forced only after 100 have passed since the start, then both sides are
        // re-aimed on every pass.
        if (now - fight.started >= 100L) { target(first, second); target(second, first); }
    }

    /**
     * Returns the alphabetically first rival with a BaseRoster profile and a base in data, or
     * null; sorting makes the choice the same on every call.
     */
    private static String rivalWithBase(FactionBaseData data, String faction) {
        NpcFactions.Definition definition = NpcFactions.get(faction);
        return definition == null ? null : definition.rivals().stream().sorted().filter(rival -> BaseRoster.profile(rival) != null && data.faction(rival) != null).findFirst().orElse(null);
    }

    /**
     * Tries 16 angles of i*pi/8, a full circle, at radii cycling 40, 45, 50, 55; e.g. i=5 gives 40
     * + 1*5 = 45 at 5pi/8. The first point whose own position and both flank points pass safe,
     * with both flanks unseen, wins.
     */
    private static BlockPos findSpot(ServerLevel level, BlockPos base) {
        for (int i = 0; i < 16; i++) {
            BlockPos at = ApiSupport.ring(level, base, 40 + i % 4 * 5, i * Math.PI / 8.0D);
            if (at != null && safe(level, at) && safe(level, at.m_7918_(24, 0, 0)) && safe(level, at.m_7918_(-24, 0, 0))
                    && unseen(level, at.m_7918_(24, 0, 0)) && unseen(level, at.m_7918_(-24, 0, 0))) return at;
        }
        return null;
    }

    // A spot counts as seen when a nearby player faces it and has a clear line of sight to it.
    private static boolean unseen(ServerLevel level, BlockPos at) {
        // A spot with no qualifying player in range counts as unseen; one player who sees it is
        // enough to reject it.
        Vec3 end = Vec3.m_82512_(at);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_() || player.m_20238_(end) > 9216.0D) continue;
            Vec3 direction = end.m_82546_(player.m_146892_()).m_82541_();
            // Players scoring below 0.35 against the direction to the spot are treated as not
            // facing it.
            if (player.m_20154_().m_82526_(direction) < 0.35D) continue;
            // A MISS from the block clip means no collider lies between the player and the spot.
            if (level.m_45547_(new ClipContext(player.m_146892_(), end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player)).m_6662_()
                    == HitResult.Type.MISS) return false;
        }
        return true;
    }

    /**
     * All three of the position, the block above and the block below must be loaded; the position
     * and the block above must be clearable, the block below supported, and two more level checks
     * on the position must pass.
     */
    private static boolean safe(ServerLevel level, BlockPos at) {
        return level.m_46749_(at) && level.m_46749_(at.m_7494_()) && level.m_46749_(at.m_7495_())
                && EncounterScenery.clearable(level.m_8055_(at), true) && EncounterScenery.clearable(level.m_8055_(at.m_7494_()), false)
                && EncounterScenery.supported(level, at.m_7495_()) && level.m_8055_(at).m_60819_().m_76178_() && level.m_45527_(at);
    }

    /**
     * Tries BaseRoster factions and their sorted rivals and delegates with the first pair that has
     * a profile, plus bases when not testing; that call's result is returned without trying later
     * pairs.
     */
    private static boolean start(ServerLevel level, FactionConflictData data, BlockPos center, boolean testing) {
        for (String faction : BaseRoster.factions()) {
            NpcFactions.Definition definition = NpcFactions.get(faction);
            if (definition == null) continue;
            for (String rival : definition.rivals().stream().sorted().toList()) {
                if (BaseRoster.profile(rival) == null
                        || !testing && (FactionBaseData.get(level).faction(faction) == null || FactionBaseData.get(level).faction(rival) == null)) continue;
                return start(level, data, center, testing, faction, rival);
            }
        }
        return false;
    }

    private static boolean start(ServerLevel level, FactionConflictData data, BlockPos center, boolean testing,
            String firstFaction, String secondFaction) {
        // Only one fight at a time: an active fight or an unsafe center rejects the start before
        // anything spawns.
        if (data.active != null || !safe(level, center)) return false;
        NpcFactions.Definition firstDefinition = NpcFactions.get(firstFaction);
        NpcFactions.Definition secondDefinition = NpcFactions.get(secondFaction);
        if (firstDefinition == null || secondDefinition == null || !firstDefinition.professions() || !secondDefinition.professions()
                || firstDefinition.survivorVariants().isEmpty() || secondDefinition.survivorVariants().isEmpty()
                || !NpcFactions.rivals(firstFaction, secondFaction)) return false;
        // Checks the full spawn rows at x -24 and +24 for z -1 to 1, where the members will
        // appear.
        for (int x : new int[]{-24, 24}) for (int z = -1; z <= 1; z++) if (!safe(level, center.m_7918_(x, 0, z))) return false;
        FactionConflictData.Conflict fight = new FactionConflictData.Conflict(UUID.randomUUID(), center, level.m_46467_(), testing, firstFaction, secondFaction);
        List<Mob> spawned = new ArrayList<>();
        // Row i gives z offset i-1, so -1, 0, 1; the first faction spawns on the -24 side, the
        // second on +24, and variant(i) picks each survivor type.
        for (int i = 0; i < 3; i++) {
            Mob first = spawn(level, center.m_7918_(-24, 0, i - 1), "apocalypsenow:survivor_" + firstDefinition.variant(i), fight, firstFaction);
            Mob second = spawn(level, center.m_7918_(24, 0, i - 1), "apocalypsenow:survivor_" + secondDefinition.variant(i), fight, secondFaction);
            // If either spawn of a row fails, every mob spawned so far, including a lone survivor
            // of this row, is passed to m_146870_, and no fight is recorded.
            if (first == null || second == null) {
                if (first != null) spawned.add(first); if (second != null) spawned.add(second);
                spawned.forEach(Entity::m_146870_);
                return false;
            }
            spawned.add(first); spawned.add(second);
            fight.firstMembers.add(first.m_20148_()); fight.secondMembers.add(second.m_20148_());
        }
        data.active = fight;
        data.m_77762_();
        // 16384 is 128 squared, a wider radius than the 96 used for watching.
        for (ServerPlayer player : level.m_6907_()) if (player.m_20238_(Vec3.m_82512_(center)) < 16384.0D)
            player.m_213846_(Component.m_237113_("Distant gunfire: " + firstDefinition.label() + " and " + secondDefinition.label() + " are fighting nearby."));
        ApiSupport.LOGGER.info("Skirmish {} started at {}", fight.id, center);
        return true;
    }

    private static Mob spawn(ServerLevel level, BlockPos at, String type, FactionConflictData.Conflict fight) {
        return spawn(level, at, type, fight, null);
    }

    /**
     * Each step can fail: spawning, faction, profession or the GUARD_AREA assignment around the
     * center with parameters 32, 7200 and 6. A failure after spawning hands the mob to m_146870_
     * and returns null so start can roll back.
     */
    private static Mob spawn(ServerLevel level, BlockPos at, String type, FactionConflictData.Conflict fight, String faction) {
        if (!(GartelioEvents.spawn(level, at, type, fight.id, false) instanceof Mob mob)) return null;
        if (faction != null && !NpcApi.assignFaction(mob, faction).ok()) { mob.m_146870_(); return null; }
        if (!NpcApi.assignProfession(mob, new ResourceLocation("lazarusnpcs", "expedition_soldier"), null).ok()
                || !NpcApi.assign(mob, new ScenarioAssignment(OWNER, fight.id, ScenarioOrder.GUARD_AREA, GlobalPos.m_122643_(level.m_46472_(), fight.pos), null, 32, 7200L, 6)).ok()) {
            mob.m_146870_();
            return null;
        }
        NpcApi.armScenarioActor(mob, OWNER, fight.id);
        // side is -1 for mobs west of the center; the route ends 8 from the center on the same
        // side with the row's z offset, e.g. spawn at center+(-24,0,1) gives waypoint
        // center+(-8,0,1).
        int side = at.m_123341_() < fight.pos.m_123341_() ? -1 : 1;
        NpcApi.setPatrolRoute(mob, OWNER, fight.id, List.of(at, fight.pos.m_7918_(side * 8, 0, at.m_123343_() - fight.pos.m_123343_())));
        return mob;
    }

    private static List<Mob> combatants(ServerLevel level, List<UUID> ids) {
        List<Mob> living = new ArrayList<>();
        // Ids that resolve to no Mob are skipped, and a mob counts only while m_21223_ exceeds
        // 0.22 times m_21233_; e.g. 4 against 20 fails since 4.4 is needed.
        for (UUID id : ids) if (level.m_8791_(id) instanceof Mob mob && mob.m_6084_() && mob.m_21223_() > mob.m_21233_() * 0.22F) living.add(mob);
        return living;
    }

    /**
     * A mob keeps a target that passes m_6084_ and is an enemy, or is not on its own side and
     * under 16 by m_20280_; otherwise it gets the enemy with the smallest m_20280_, and an empty
     * list leaves it unchanged.
     */
    private static void target(List<Mob> attackers, List<Mob> enemies) {
        for (Mob mob : attackers) {
            LivingEntity current = mob.m_5448_();
            if (current != null && current.m_6084_() && enemies.contains(current) || current != null && current.m_6084_()
                    && !attackers.contains(current) && mob.m_20280_(current) < 16.0D) continue;
            enemies.stream().min((a, b) -> Double.compare(mob.m_20280_(a), mob.m_20280_(b))).ifPresent(mob::m_6710_);
        }
    }

    @SubscribeEvent
    public void hurt(LivingHurtEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level) || event.getAmount() <= 0.0F) return;
        Entity source = event.getSource().m_7639_();
        // A hit through a projectile falls back to the projectile's m_19749_, so such hits can
        // still be tied to a player.
        if (source == null && event.getSource().m_7640_() instanceof Projectile projectile) source = projectile.m_19749_();
        if (!(source instanceof ServerPlayer player)) return;
        FactionConflictData data = FactionConflictData.get(level);
        FactionConflictData.Conflict fight = data.active;
        if (fight == null) return;
        // Hurting a member of one side counts as helping the other; hits on anything outside both
        // lists are ignored.
        String helped = fight.firstMembers.contains(event.getEntity().m_20148_()) ? fight.secondFaction
                : fight.secondMembers.contains(event.getEntity().m_20148_()) ? fight.firstFaction : null;
        if (helped == null) return;
        String before = fight.participants.get(player.m_20148_());
        // A player who has hit both sides is stored as mixed, and finish rewards only an entry
        // equal to the winner.
        fight.participants.put(player.m_20148_(), before == null || before.equals(helped) ? helped : "mixed");
        data.m_77762_();
    }

    private static void finish(ServerLevel level, FactionConflictData data, String result, String winner) {
        FactionConflictData.Conflict fight = data.active;
        if (fight == null) return;
        // active is cleared first, so a repeated call returns at the null check above.
        data.active = null; data.nextAttempt = level.m_46467_() + COOLDOWN; data.lastResult = fight.id + ": " + result;
        data.m_77762_();
        for (UUID id : fight.firstMembers) clear(level, id, fight.id);
        for (UUID id : fight.secondMembers) clear(level, id, fight.id);
        if (winner != null) {
            FactionBaseData bases = FactionBaseData.get(level);
            // The loser is the side that did not win; stock moves 5 each way within 0 to 100, e.g.
            // 98 becomes 100 and 3 becomes 0.
            FactionBaseData.Base won = bases.faction(winner), lost = bases.faction(winner.equals(fight.firstFaction) ? fight.secondFaction : fight.firstFaction);
            if (won != null) won.stock = Math.min(100, won.stock + 5); if (lost != null) lost.stock = Math.max(0, lost.stock - 5); bases.m_77762_();
            // Queued rewards are paid by tick once each player is found online.
            fight.participants.forEach((playerId, helped) -> { if (winner.equals(helped)) data.rewards.add(new FactionConflictData.PendingReward(playerId, fight.id, winner)); });
            data.m_77762_();
        }
        for (ServerPlayer player : level.m_6907_()) if (player.m_20238_(Vec3.m_82512_(fight.pos)) < 16384.0D)
            player.m_213846_(Component.m_237113_("Skirmish ended: " + result + "."));
        ApiSupport.LOGGER.info("Skirmish {} ended: {}", fight.id, result);
    }

    private static void clear(ServerLevel level, UUID id, UUID fight) {
        // An unloaded member is skipped here; actorLoaded clears its assignment when it next
        // joins, since its fight is no longer active.
        if (level.m_8791_(id) instanceof Mob mob) { NpcApi.clearAssignment(mob, OWNER, fight); mob.m_6710_(null); }
    }

    @SubscribeEvent
    public void actorLoaded(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob mob)) return;
        Optional<ScenarioAssignment> order = NpcApi.assignment(mob).filter(a -> OWNER.equals(a.owner()));
        if (order.isEmpty()) return;
        FactionConflictData.Conflict active = FactionConflictData.get(level).active;
        // Clears the assignment when no fight is active or the mob's encounter id differs from the
        // active fight.
        if (active == null || !active.id.equals(order.get().encounterId())) { NpcApi.clearAssignment(mob, OWNER, order.get().encounterId()); mob.m_6710_(null); }
    }

    @SubscribeEvent
    public void commands(RegisterCommandsEvent event) {
        // All three subcommands are gated on m_6761_(2).
        event.getDispatcher().register(Commands.m_82127_("lazarusskirmish").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("status").executes(c -> status(c.getSource())))
                .then(Commands.m_82127_("test").executes(c -> test(c.getSource())))
                .then(Commands.m_82127_("clear").executes(c -> clearTest(c.getSource()))));
    }

    private static int status(CommandSourceStack source) {
        FactionConflictData data = FactionConflictData.get(source.m_81377_().m_129783_());
        source.m_288197_(() -> Component.m_237113_(data.active == null ? "No active skirmish; last: " + data.lastResult
                : "Active skirmish " + data.active.id + " at " + data.active.pos.m_123344_()), false);
        // Returns 1 while a fight is active and 0 otherwise.
        return data.active == null ? 0 : 1;
    }

    private static int test(CommandSourceStack source) {
        if (source.m_81372_().m_46472_() != Level.f_46428_) return 0;
        FactionConflictData data = FactionConflictData.get(source.m_81372_());
        BlockPos pos = BlockPos.m_274446_(source.m_81371_());
        // The testing start skips the base requirement but keeps every spawn-area check.
        if (!start(source.m_81372_(), data, pos, true)) {
            source.m_81352_(Component.m_237113_("Skirmish needs a loaded 49x3 outdoor area and no active conflict.")); return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Test skirmish " + data.active.id + " started."), false);
        return 1;
    }

    private static int clearTest(CommandSourceStack source) {
        ServerLevel level = source.m_81377_().m_129783_();
        FactionConflictData data = FactionConflictData.get(level);
        // Automatic fights cannot be cleared here; a test fight ends with no winner, so stock and
        // rewards stay unchanged.
        if (data.active == null || !data.active.testing) {
            source.m_81352_(Component.m_237113_("Only an active test skirmish can be cleared."));
            return 0;
        }
        finish(level, data, "test cleared", null);
        return 1;
    }
}
