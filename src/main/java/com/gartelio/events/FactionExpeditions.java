/*
 * Runs timed three-NPC faction expeditions. A server tick handler waits out a cooldown, then tries
 * each player in turn for a safe site, builds a short route from it and spawns three survivors of
 * one faction that are assigned to travel that route. FactionExpeditionData holds the shared state
 * (active id, member UUIDs, expiry, packed route, next attempt), and tick, force and spawn update
 * it and mark it dirty. Once the expiry passes or any stored route point fails the level check,
 * the members are removed and the data is retired. The join handler also removes tagged mobs that
 * come back after expiry or retirement.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.NpcFactions;
import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.ScenarioOrder;
import com.gartelio.npcs.api.dialogue.DialogueContext;
import com.gartelio.npcs.api.dialogue.DialogueDefinition;
import com.gartelio.npcs.api.dialogue.DialogueOption;
import com.gartelio.npcs.api.dialogue.DialoguePage;
import com.gartelio.npcs.api.dialogue.DialogueTrigger;
import com.gartelio.npcs.api.task.TaskDefinition;
import com.gartelio.npcs.api.task.TaskObjectives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Temporary three-NPC faction expeditions that travel a route and can point players to their faction's outpost. */
final class FactionExpeditions {
   /**
    * Scenario owner id, passed together with the expedition UUID to the assignment, route and
    * arming calls so they all refer to the same scenario.
    */
   private static final ResourceLocation OWNER = ApiSupport.id("faction_expedition");
   /**
    * Persistent-data keys stamped on each member so that loaded() can recognise it from the mob
    * alone.
    */
   private static final String EXPIRES = "GartelioEventsExpeditionExpires";
   private static final String EXPEDITION = "GartelioEventsExpeditionId";
   /**
    * Lifetime in game ticks (12,000 ticks is ten minutes at 20 ticks per second), used for the mob
    * tag, the shared expiry and the scenario assignment.
    */
   private static final long DURATION = 12_000L;
   private static final ResourceLocation LEAD_DIALOGUE = ApiSupport.id("expedition_lead");

   static void register() {
      for (String faction : BaseRoster.factions())
         ApiSupport.log("outpost lead task " + faction, NpcApi.registerTask(new TaskDefinition(lead(faction),
            Component.m_237113_("Find the " + faction + " outpost"),
            Component.m_237113_("An expedition soldier pointed you to their faction's outpost. Reach it to introduce yourself."),
            TaskObjectives.reach(24), 72_000L, TaskDefinition.DeathPolicy.PERSIST, false, false, List.of(), faction, 2)));
      ApiSupport.log("expedition lead dialogue", NpcApi.registerDialogue(new DialogueDefinition(LEAD_DIALOGUE,
         Set.of(DialogueTrigger.INTERACT), 43, FactionExpeditions::leadDialogue)));
   }

   /**
    * Task id shared by registration and offerLead, so both must build it here; for example,
    * faction "raiders" gives "raiders_outpost_lead".
    */
   private static ResourceLocation lead(String faction) {
      return ApiSupport.id(faction + "_outpost_lead");
   }

   static Optional<DialoguePage> leadDialogue(DialogueContext c) {
      // Returning empty leaves the interaction to other dialogues; that also happens with no
      // encounter or off the server level.
      if (c.encounterId() == null || !(c.npc().m_9236_() instanceof ServerLevel level)) return Optional.empty();
      FactionExpeditionData data = FactionExpeditionData.get(level);
      // Only members of the currently active expedition answer, so an encounter id left over from
      // a retired expedition falls through.
      if (!c.encounterId().equals(data.activeId) || !data.members.contains(c.npc().m_20148_())) return Optional.empty();
      // An NPC without an identity gets an empty faction name.
      String faction = NpcApi.identity(c.npc()).map(identity -> identity.faction()).orElse("");
      if (NpcApi.reputation(c.player(), faction) <= -20) return Optional.of(new DialoguePage(
         Component.m_237113_("Keep walking. We have nothing to say to you."), List.of(
            new DialogueOption("leave", Component.m_237113_("Leave"), ctx -> {}))));
      FactionBaseData.Base base = FactionBaseData.get(level).faction(faction);
      if (base == null) return Optional.of(new DialoguePage(
         Component.m_237113_("We're scouting for a place to dig in. No outpost yet; ask again in a few days."),
         List.of(new DialogueOption("leave", Component.m_237113_("Good luck"), ctx -> {}))));
      // The root of the squared distance is rounded to the nearest 50 with a floor of 50; for
      // example, 30,625 gives 175, then 3.5 rounds to 4, which reports "about 200 blocks".
      String where = FactionMissions.direction(c.npc().m_20183_(), base.pos) + ", about "
         + Math.max(50, Math.round(Math.sqrt(c.npc().m_20183_().m_123331_(base.pos)) / 50.0) * 50) + " blocks from here";
      // A player already flagged under this base's seen key gets the directions again but no lead
      // task.
      if (c.player().getPersistentData().m_128471_(FactionBases.seenKey(base)))
         return Optional.of(new DialoguePage(Component.m_237113_("You've been to our outpost already. It's still " + where + "."),
            List.of(new DialogueOption("leave", Component.m_237113_("See you there"), ctx -> {}))));
      return Optional.of(new DialoguePage(
         Component.m_237113_("Looking for the " + faction + "? Our outpost lies " + where + ". Tell them the patrol sent you."),
         List.of(new DialogueOption("mark", Component.m_237113_("Mark it in my journal"), ctx -> offerLead(ctx, base)),
            new DialogueOption("leave", Component.m_237113_("Thanks"), ctx -> {}))));
   }

   /**
    * Offers the faction's lead task, aimed at the base id and its position in this level's
    * dimension; if the offer fails, the player gets the x and z coordinates plus the failure
    * message in chat.
    */
   private static void offerLead(DialogueContext c, FactionBaseData.Base base) {
      if (!(c.npc().m_9236_() instanceof ServerLevel level)) return;
      ApiResult result = NpcApi.offerTask(c.player(), c.npc(), lead(base.faction), base.id,
         GlobalPos.m_122643_(level.m_46472_(), base.pos));
      if (!result.ok())
         c.player().m_213846_(Component.m_237113_("Outpost near " + base.pos.m_123341_() + ", "
            + base.pos.m_123343_() + ". (" + result.message() + ")"));
   }

   @SubscribeEvent
   public void tick(TickEvent.ServerTickEvent event) {
      // Runs only in the END phase, only while expeditions are enabled, and once per 200 counter
      // values, at remainder 37.
      if (event.phase != TickEvent.Phase.END || !GartelioEvents.expeditionsEnabled()
         || event.getServer().m_129921_() % 200 != 37) return;
      ServerLevel level = event.getServer().m_129783_();
      long now = level.m_46467_();
      FactionExpeditionData data = FactionExpeditionData.get(level);
      if (data.activeId != null) {
         // An empty route counts as passing, and the stream stops at the first point that fails.
         boolean loaded = data.route.length == 0 || Arrays.stream(data.route)
            .allMatch(packed -> level.m_46749_(BlockPos.m_122022_(packed)));
         // The expedition keeps running until its expiry and for as long as every route point
         // passes.
         if (now < data.expires && loaded) return;
         // Members not found here, or that are not a Mob, are caught later by loaded() through the
         // retired set.
         for (UUID id : data.members)
            if (level.m_8791_(id) instanceof Mob mob) mob.m_146870_();
         data.retire();
      }
      // A zero nextAttempt means nothing has been scheduled yet, so the first run only sets the
      // cooldown and nothing spawns straight away.
      if (data.nextAttempt == 0L) {
         data.nextAttempt = now + GartelioEvents.expeditionCooldown();
         data.m_77762_();
         return;
      }
      if (now < data.nextAttempt) return;
      // The cooldown is reset before trying, so a failed round still waits a full cooldown.
      data.nextAttempt = now + GartelioEvents.expeditionCooldown();
      data.m_77762_();
      // The first player that gets an expedition ends the loop, so each round starts at most one
      // expedition.
      for (ServerPlayer player : level.m_6907_())
         if (tryStart(level, data, player)) return;
   }

   /** Spawns an expedition near the given player now, skipping the schedule; resets the cooldown on success. */
   static boolean force(ServerPlayer player) {
      ServerLevel level = player.m_284548_();
      // spawn() uses Level.f_46428_ for the travel target, which is the same key checked here.
      if (level.m_46472_() != Level.f_46428_) {
         player.m_213846_(Component.m_237113_("Expeditions only spawn in the Overworld."));
         return false;
      }
      FactionExpeditionData data = FactionExpeditionData.get(level);
      if (data.activeId != null) {
         player.m_213846_(Component.m_237113_("Expedition already active: " + data.activeId));
         return false;
      }
      boolean started = tryStart(level, data, player);
      if (!started) {
         player.m_213846_(Component.m_237113_("No safe, loaded expedition site found 56-80 blocks away."));
         return false;
      }
      // A forced success also pushes the scheduled attempt out by a full cooldown.
      data.nextAttempt = level.m_46467_() + GartelioEvents.expeditionCooldown();
      data.m_77762_();
      player.m_213846_(Component.m_237113_("Expedition " + data.activeId + " spawned nearby."));
      return true;
   }

   private static boolean tryStart(ServerLevel level, FactionExpeditionData data, ServerPlayer player) {
      if (player.m_5833_() || !player.m_6084_()) return false;
      // Up to eight random bearings, each at a radius of 56 plus a random value bounded by 25,
      // which force() reports as 56–80 blocks.
      for (int attempt = 0; attempt < 8; attempt++) {
         double angle = level.f_46441_.m_188500_() * Math.PI * 2;
         BlockPos center = ApiSupport.ring(level, player.m_20183_(), 56 + level.f_46441_.m_188503_(25), angle);
         // A centre is rejected if it lies within 48 blocks of a faction base, or if it or the
         // position beside it is unsafe.
         if (center == null || FactionBaseData.get(level).near(center, 48) != null || !GartelioEvents.safe(level, center)
            || !GartelioEvents.safe(level, center.m_122029_())) continue;
         List<BlockPos> route = route(level, player.m_20183_(), center);
         // At least four points are needed, meaning the centre plus three steps out to 48 blocks.
         if (route.size() >= 4 && spawn(level, data, center, route)) return true;
      }
      return false;
   }

   private static List<BlockPos> route(ServerLevel level, BlockPos player, BlockPos center) {
      List<BlockPos> points = new ArrayList<>();
      // Bearing from the player to the centre, turned by 0.55 radians.
      double angle = Math.atan2(center.m_123343_() - player.m_123343_(), center.m_123341_() - player.m_123341_()) + .55D;
      points.add(center);
      // Up to five points at 16, 32, 48, 64 and 80 blocks; stopping at the first bad point keeps
      // the route unbroken, with at most six points.
      for (int i = 1; i <= 5; i++) {
         BlockPos point = ApiSupport.ring(level, center, i * 16, angle);
         if (point == null || !GartelioEvents.safe(level, point) || FactionBaseData.get(level).near(point, 40) != null) break;
         points.add(point);
      }
      return points;
   }

   private static boolean spawn(ServerLevel level, FactionExpeditionData data, BlockPos center, List<BlockPos> route) {
      UUID id = UUID.randomUUID();
      // Only factions that have a definition and at least one rival can send an expedition.
      List<String> factions = BaseRoster.factions().stream()
         .filter(candidate -> NpcFactions.get(candidate) != null && !NpcFactions.get(candidate).rivals().isEmpty())
         .toList();
      if (factions.isEmpty()) return false;
      String faction = factions.get(level.f_46441_.m_188503_(factions.size()));
      NpcFactions.Definition definition = NpcFactions.get(faction);
      if (definition == null || definition.survivorVariants().isEmpty()) return false;
      List<Mob> actors = new ArrayList<>();
      for (int i = 0; i < 3; i++) {
         // Offsets are (0,0,0), (1,0,0) and (0,0,1) for members 0, 1 and 2.
         BlockPos at = center.m_7918_(i == 2 ? 0 : i, 0, i == 2 ? 1 : 0);
         // The mob that just failed is not in actors yet, so on a faction failure it is removed on
         // its own first.
         if (!(GartelioEvents.spawn(level, at, "apocalypsenow:survivor_" + definition.variant(i), id, false) instanceof Mob mob)) {
            actors.forEach(Entity::m_146870_);
            return false;
         }
         if (!NpcApi.assignFaction(mob, faction).ok()) {
            mob.m_146870_();
            actors.forEach(Entity::m_146870_);
            return false;
         }
         actors.add(mob);
      }
      // Tags and assignments are applied only after all three mobs exist, so any failure can roll
      // back the whole group.
      for (Mob mob : actors) {
         mob.getPersistentData().m_128356_(EXPIRES, level.m_46467_() + DURATION);
         mob.getPersistentData().m_128362_(EXPEDITION, id);
         boolean assigned = NpcApi.assignProfession(mob, new ResourceLocation("lazarusnpcs", "expedition_soldier"), null).ok()
            && NpcApi.assign(mob, new ScenarioAssignment(OWNER, id, ScenarioOrder.TRAVEL,
               GlobalPos.m_122643_(Level.f_46428_, center), null, 14, DURATION, 3)).ok()
            && NpcApi.setTravelRoute(mob, OWNER, id, route).ok();
         if (!assigned) {
            actors.forEach(Entity::m_146870_);
            // Clears the UUIDs added for earlier mobs in this loop; activeId is not set yet, so no
            // expedition is recorded.
            data.members.clear();
            return false;
         }
         // The arming result is only logged, and a failure here does not abort the spawn.
         ApiSupport.log("expedition weapon", NpcApi.armScenarioActor(mob, OWNER, id));
         data.members.add(mob.m_20148_());
      }
      data.activeId = id;
      data.expires = level.m_46467_() + DURATION;
      // The route is stored as packed longs so tick() can check each point.
      data.route = route.stream().mapToLong(BlockPos::m_121878_).toArray();
      data.m_77762_();
      ApiSupport.LOGGER.info("{} expedition {} spawned near {}", faction, id, center);
      return true;
   }

   @SubscribeEvent
   public void loaded(EntityJoinLevelEvent event) {
      if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob mob)) return;
      // A mob without the tag reads 0, so it is ignored.
      long expires = mob.getPersistentData().m_128454_(EXPIRES);
      // The mob is removed if its expiry has passed, or if its expedition id is in the retired
      // set.
      if (expires > 0 && (level.m_46467_() >= expires || mob.getPersistentData().m_128403_(EXPEDITION)
         && FactionExpeditionData.get(level).retired.contains(mob.getPersistentData().m_128342_(EXPEDITION)))) {
         mob.m_146870_();
      }
   }
}
