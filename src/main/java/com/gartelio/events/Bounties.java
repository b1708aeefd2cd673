package com.gartelio.events;

import com.gartelio.npcs.api.ApiResult;
import com.gartelio.npcs.api.HostileGroups;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.NpcFactions;
import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.ScenarioOrder;
import com.gartelio.npcs.api.dialogue.DialogueContext;
import com.gartelio.npcs.api.dialogue.DialogueDefinition;
import com.gartelio.npcs.api.dialogue.DialogueOption;
import com.gartelio.npcs.api.dialogue.DialoguePage;
import com.gartelio.npcs.api.dialogue.DialogueTrigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Bounty hunts on the player. Every faction you anger in earnest sends a squad
 * after you, and taking that squad down lifts your standing with that faction's
 * rivals.
 *
 * <p>Wanted persists while the reputation holds; a pardon bought at the Haven with
 * food, metal and wanted posters clears it immediately. Gangs are not reputation,
 * so their manhunt uses its own standing that recovers with time and every looter
 * kill digs it deeper.
 *
 * <p>Hunters walk to the hunted player's last known position instead of
 * teleporting, and give up when they fall far behind or the hunt runs out.
 */
final class Bounties {
        private Bounties() {
	}

	/** Standing at or below which a faction posts a bounty on the player. */
	static final int WANTED = -40;
	/** Factions that can hunt. */
	static final List<String> FACTIONS = List.of("rovers", "wardens", "military");
	/** Gang standing lost when you kill one of their looters. */
	static final int GANG_KILL = -8;
	/**
	 * Gang standing regained per in-game day of 24000 ticks, toward 0.
	 */
	static final int GANG_RECOVERY_PER_DAY = 5;
	/** A hunt that never lands fizzles after this many ticks. */
	static final long HUNT_TICKS = 24000L;
	/**
	 * Interval between hunt updates.
	 */
	static final long CHECK_TICKS = 200L;
	/** Squad further than this from the hunted gives up. */
	static final long LOST_DISTANCE = 160L;
	/** Start-site distance band from the hunted player. */
	static final int MIN_DISTANCE = 56;
	/**
	 * Random extra distance added on top of MIN_DISTANCE.
	 */
	static final int SPREAD = 25;
	/**
	 * Persistent-data key holding the gang a looter was stamped with.
	 */
	static final String GANG_TAG = "GartelioGang";
	private static final String HUMAN_STATE = "GartelioHumanEncounter";
	private static final String ROOT = "GartelioEventsBounty";

        /**
         * For example, -95 gives 4 hunters, -75 gives 3, and anything from -40 to -69 gives 2.
         */
        static int squadSize(int standing) { return standing <= -90 ? 4 : standing <= -70 ? 3 : 2; }

	/** Daily recovery of gang standing toward 0, never above it. */
	static int recovered(int standing, long days) {
		// Moves toward 0 by 5 per day and never crosses it. For example, -30 after 4 days becomes
		// -10, and -12 after 3 days becomes 0. Positive standing, or days of 0 or less, are
		// returned unchanged.
		return standing < 0 && days > 0 ? (int) Math.min(0L, standing + days * GANG_RECOVERY_PER_DAY) : standing;
	}

	static String gangTarget(String gang) { return "gang:" + gang; }

	static String factionTarget(String faction) { return "faction:" + faction; }

        static boolean isGang(String target) { return target.startsWith("gang:"); }

        /**
         * The text after the first colon. A target with no colon is returned whole.
         */
        static String name(String target) { return target.substring(target.indexOf(':') + 1); }

	static String label(String target) {
		if (isGang(target)) {
			return "the " + name(target);
		}
		NpcFactions.Definition faction = NpcFactions.get(name(target));
		// Falls back to the raw faction name when no definition exists.
		return "the " + (faction == null ? name(target) : faction.label());
	}

	private static CompoundTag root(ServerPlayer player) {
		return player.getPersistentData().m_128469_("PlayerPersisted").m_128469_(ROOT);
	}

	private static void save(ServerPlayer player, CompoundTag data) {
		CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
		persisted.m_128365_(ROOT, data);
		player.getPersistentData().m_128365_("PlayerPersisted", persisted);
	}

	private static long day(ServerPlayer player) {
		return player.f_8924_.m_129783_().m_46467_() / 24000L;
	}

	static int gangStanding(ServerPlayer player, String gang) {
		CompoundTag data = root(player);
		CompoundTag gangs = data.m_128469_("Gangs");
		long today = day(player);
		long last = data.m_128454_("RecoverDay");
		if (today > last && !gangs.m_128456_()) {
			for (String key : gangs.m_128431_()) {
				gangs.m_128405_(key, recovered(gangs.m_128451_(key), today - last));
			}
			data.m_128365_("Gangs", gangs);
		}
		// RecoverDay moves to today even when no gang is tracked yet, so a gang first angered
		// later does not receive recovery for days before it existed.
		data.m_128356_("RecoverDay", today);
		save(player, data);
		return gangs.m_128451_(gang);
	}

	static void setGangStanding(ServerPlayer player, String gang, int standing) {
		// Applies any pending daily recovery first, so the new value is not overwritten by a later
		// rollover that counts the same days again.
		gangStanding(player, gang);
		CompoundTag data = root(player);
		CompoundTag gangs = data.m_128469_("Gangs");
		// Stored standing is clamped to the range -100 to 100.
		gangs.m_128405_(gang, Math.max(-100, Math.min(100, standing)));
		data.m_128365_("Gangs", gangs);
		save(player, data);
	}

	/** Current standing toward a target, whichever table it lives in. */
	static int standing(ServerPlayer player, String target) {
		return isGang(target) ? gangStanding(player, name(target)) : NpcApi.reputation(player, name(target));
	}

	/** Factions and gangs currently hunting the player, with their standing. */
	static Map<String, Integer> wanted(ServerPlayer player) {
		Map<String, Integer> wanted = new LinkedHashMap<>();
		for (String faction : FACTIONS) {
			int rep = NpcApi.reputation(player, faction);
			if (rep <= WANTED) {
				wanted.put(factionTarget(faction), rep);
			}
		}
		gangStanding(player, ""); // trigger the day rollover before reading raw values
		CompoundTag gangs = root(player).m_128469_("Gangs");
		for (String gang : gangs.m_128431_()) {
			if (gangs.m_128451_(gang) <= WANTED) {
				wanted.put(gangTarget(gang), gangs.m_128451_(gang));
			}
		}
		return wanted;
	}

	/** Gang a looter belongs to: stamped at spawn, or looked up from where it stands. */
	static String gangOf(ServerLevel level, LivingEntity looter) {
		String tagged = looter.getPersistentData().m_128461_(GANG_TAG);
		// A tag stamped at spawn wins over the position lookup.
		return tagged.isEmpty() ? HostileGroups.gang(level, looter.m_20183_()) : tagged;
	}

	private static boolean looter(Entity entity) {
		var id = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
		// Only entities in the apocalypsenow namespace whose path starts with looter_ count.
		return id != null && "apocalypsenow".equals(id.m_135827_()) && id.m_135815_().startsWith("looter_");
	}

	/** Registers the Haven's pardon dialogue. */
	static void register() {
		ApiSupport.log("bounty pardon dialogue", NpcApi.registerDialogue(
				new DialogueDefinition(PARDON, Set.of(DialogueTrigger.INTERACT), 55, Bounties::pardonPage)));
	}

	/** What a pardon costs, after wanted posters have been counted against it. */
	record Price(int food, int iron, int posters) {
		String text() {
			// For example, "4 canned food, 2 iron, 1 poster". The poster part is left out when no
			// posters are used.
			return food + " canned food, " + iron + " iron"
					+ (posters > 0 ? ", " + posters + " poster" + (posters > 1 ? "s" : "") : "");
		}
	}

	/** Each poster handed in knocks two food and one iron off the price. */
	static Price price(int standing, int posters) {
		// Tier 1 at -40 to -69, tier 2 at -70 to -89, tier 3 at -90 or below. The base price is
		// 4/6/8 food and 2/4/6 iron.
		int tier = standing <= -90 ? 3 : standing <= -70 ? 2 : 1;
		int food = 2 + 2 * tier;
		int iron = 2 * tier;
		int used = 0;
		// Each poster removes 2 food and 1 iron, and the loop stops once both reach zero, so extra
		// posters are kept. At tier 1 (4 food, 2 iron) with 5 posters, only 2 are used and the
		// price becomes 0 food, 0 iron.
		while (used < posters && (food > 0 || iron > 0)) {
			food = Math.max(0, food - 2);
			iron = Math.max(0, iron - 1);
			used++;
		}
		return new Price(food, iron, used);
	}

	private static boolean poster(ItemStack stack, String target) {
		return stack.m_150930_(Items.f_42516_) && stack.m_41782_()
				&& target.equals(stack.m_41783_().m_128469_("GartelioWanted").m_128461_("Target"));
	}

	static int posters(ServerPlayer player, String target) {
		int count = 0;
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			if (poster(player.m_150109_().m_8020_(slot), target)) {
				count += player.m_150109_().m_8020_(slot).m_41613_();
			}
		}
		return count;
	}

	private static int count(ServerPlayer player, String id) {
		Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
		return item == null ? 0 : player.m_150109_().m_18947_(item);
	}

	private static void take(ServerPlayer player, Predicate<ItemStack> matches, int amount) {
		for (int slot = 0; slot < player.m_150109_().m_6643_() && amount > 0; slot++) {
			ItemStack stack = player.m_150109_().m_8020_(slot);
			if (matches.test(stack)) {
				int taken = Math.min(amount, stack.m_41613_());
				stack.m_41774_(taken);
				amount -= taken;
			}
		}
	}

	static boolean pardonedRecently(ServerPlayer player, String target) {
		long last = root(player).m_128454_("Pardon_" + target);
		// A missing Pardon_ entry reads as 0 and counts as never pardoned. The window is 3 × 24000
		// = 72000 ticks.
		return last > 0L && player.f_8924_.m_129783_().m_46467_() - last < PARDON_DAYS * 24000L;
	}

	/** Buys the player off a target's list if they can pay; returns what the Haven says. */
	static String pardon(ServerPlayer player, String target) {
		int standing = standing(player, target);
		if (standing > WANTED) {
			return "You're not on their list. Nothing to clear.";
		}
		if (pardonedRecently(player, target)) {
			return "We vouched for you with " + label(target) + " not long ago. Give it a few days.";
		}
		Price price = price(standing, posters(player, target));
		// Posters are not checked here, because their count was taken from the inventory and
		// take() can always find that many.
		if (count(player, FOOD) >= price.food() && count(player, IRON) >= price.iron()) {
			take(player, stack -> FOOD.equals(String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()))),
					price.food());
			take(player, stack -> stack.m_150930_(Items.f_42416_), price.iron());
			take(player, stack -> poster(stack, target), price.posters());
			player.f_36095_.m_38946_();
			if (isGang(target)) {
				setGangStanding(player, name(target), PARDONED);
			} else {
				// Raises standing by exactly enough to land on -39. From -75, that is 36, applied
				// as steps of 10, 10, 10, 6.
				raise(player, name(target), PARDONED - standing);
			}
			CompoundTag data = root(player);
			data.m_128356_("Pardon_" + target, player.f_8924_.m_129783_().m_46467_());
			save(player, data);
			// A pardon for the target of the active hunt also calls that hunt off.
			if (target.equals(root(player).m_128469_("Hunt").m_128461_("Target"))) {
				end(player.m_284548_(), player, "The hunters from " + label(target) + " get the word and turn back.");
			}
			return "Word will reach " + label(target)
					+ ": you're off their list. Don't make us regret vouching for you.";
		}
		return "Clearing your name with " + label(target) + " costs " + price.text() + ". Come back when you have it.";
	}

	/** Raises faction reputation in steps of at most 10, stopping at the first refusal. */
	static void raise(ServerPlayer player, String faction, int amount) {
		while (amount > 0) {
			int step = Math.min(10, amount);
			// Stops at the first refused step, leaving whatever steps already succeeded.
			if (!NpcApi.adjustReputation(player, faction, step, PARDON, null).ok()) {
				return;
			}
			amount -= step;
		}
	}

	/** Haven NPCs offer to clear up to three bounties for a player they tolerate. */
	static Optional<DialoguePage> pardonPage(DialogueContext context) {
		if (!"haven".equals(NpcApi.identity(context.npc()).map(identity -> identity.faction()).orElse(""))
				|| NpcApi.reputation(context.player(), "haven") <= -20) {
			return Optional.empty();
		}
		CompoundTag persisted = context.player().getPersistentData().m_128469_("PlayerPersisted");
		// Choosing "Something else" snoozes this page for 1200 ticks.
		if (persisted.m_128454_(LATER) > context.player().m_9236_().m_46467_()) {
			return Optional.empty();
		}
		List<DialogueOption> options = new ArrayList<>();
		for (Map.Entry<String, Integer> wanted : wanted(context.player()).entrySet()) {
			// At most three pardon options are offered. They follow the wanted() order: factions
			// in FACTIONS order, then gangs.
			if (options.size() == 3) {
				break;
			}
			String target = wanted.getKey();
			if (pardonedRecently(context.player(), target)) {
				continue;
			}
			Price price = price(wanted.getValue(), posters(context.player(), target));
			options.add(new DialogueOption("pardon_" + options.size(),
					Component.m_237113_("Clear my name with " + label(target) + " (" + price.text() + ")"),
					ctx -> ctx.player().m_5661_(Component.m_237113_("\"" + pardon(ctx.player(), target) + "\""), false)));
		}
		if (options.isEmpty()) {
			return Optional.empty();
		}
		options.add(new DialogueOption("later", Component.m_237113_("Something else"), ctx -> {
			CompoundTag tag = ctx.player().getPersistentData().m_128469_("PlayerPersisted");
			tag.m_128356_(LATER, ctx.player().m_9236_().m_46467_() + 1200L);
			ctx.player().getPersistentData().m_128365_("PlayerPersisted", tag);
		}));
		return Optional.of(new DialoguePage(Component.m_237113_("Word travels. People are hunting you. The Haven talks to everyone; for the right price, we can make it stop."),
				options));
	}

	/** A safe, loaded spot in the start band that the player is not looking at, or null. */
	static BlockPos huntSite(ServerLevel level, ServerPlayer player) {
		for (int attempt = 0; attempt < 12; attempt++) {
			double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
			// The radius is 56 plus 0 to 24, giving 56 to 80 blocks, the range quoted by start().
			BlockPos at = ApiSupport.ring(level, player.m_20183_(), MIN_DISTANCE + level.f_46441_.m_188503_(SPREAD), angle);
			if (at != null && GartelioEvents.safe(level, at)) {
				Vec3 toward = Vec3.m_82512_(at).m_82546_(player.m_146892_()).m_82541_();
				// Only spots with a dot product of 0.25 or less are accepted, which rules out
				// anything within about 75 degrees of where the player is looking.
				if (!(player.m_20154_().m_82526_(toward) > 0.25)) {
					return at;
				}
			}
		}
		return null;
	}

	/** Spawns and orders the squad; if any member fails, the whole squad is removed. */
	static List<Mob> spawnSquad(ServerLevel level, BlockPos center, ServerPlayer player, String target, int size,
			UUID id) {
		List<Mob> squad = new ArrayList<>();
		String group = name(target);
		NpcFactions.Definition faction = isGang(target) ? null : NpcFactions.get(group);
		boolean refused = false;
		for (int i = 0; i < size; i++) {
			// Members fill a 2x2 grid from the center: offsets (0,0), (1,0), (0,1), (1,1). An
			// unsafe cell falls back to the center itself.
			BlockPos at = center.m_7918_(i % 2, 0, i / 2);
			if (!GartelioEvents.safe(level, at)) {
				at = center;
			}
			String type = isGang(target) ? "apocalypsenow:looter_" + (1 + level.f_46441_.m_188503_(5))
					: "military".equals(group) ? "apocalypsenow:military_0" + (1 + i % 2)
					: "apocalypsenow:survivor_" + faction.variant(i);
			if (!(GartelioEvents.spawn(level, at, type, id, true) instanceof Mob mob)) {
				ApiSupport.LOGGER.warn("bounty hunter {} could not spawn at {}", type, at);
				break;
			}
			// The mob is added before any order is given, so a member whose faction, route or
			// order is refused is still removed below with the rest.
			squad.add(mob);
			mob.getPersistentData().m_128362_(HUNT_TAG, id);
			mob.getPersistentData().m_128362_(PREY_TAG, player.m_20148_());
			if (i == 0) {
				// the leader carries the poster data it drops on death
				CompoundTag poster = new CompoundTag();
				poster.m_128359_("Player", player.m_36316_().getName());
				poster.m_128359_("Target", target);
				poster.m_128405_("Standing", standing(player, target));
				mob.getPersistentData().m_128365_(LEADER_TAG, poster);
			}
			if (faction != null && !"military".equals(group)
					&& !ok("bounty hunter faction", NpcApi.assignFaction(mob, group))) {
				refused = true;
				break;
			}
			if (isGang(target)) {
				mob.getPersistentData().m_128359_(GANG_TAG, group);
				provoke(mob, player, level.m_46467_());
			}
			if (!ok("bounty hunter order", NpcApi.assign(mob, new ScenarioAssignment(OWNER, id, ScenarioOrder.TRAVEL,
					GlobalPos.m_122643_(level.m_46472_(), center), null, 6, HUNT_TICKS, 3)))
					|| !ok("bounty hunter trail", NpcApi.setTravelRoute(mob, OWNER, id, trail(level, center, player.m_20183_())))) {
				refused = true;
				break;
			}
			if (!"military".equals(group)) {
				ApiSupport.log("bounty hunter weapon", NpcApi.armScenarioActor(mob, OWNER, id));
			}
		}
		// The squad is all or nothing. A partial squad, or one with a refused member, is discarded,
		// and the caller treats an empty list as "could not place".
		if (refused || squad.size() < size) {
			squad.forEach(Entity::m_146870_);
			return List.of();
		}
		return squad;
	}

	private static boolean ok(String what, ApiResult result) {
		if (!result.ok()) {
			ApiSupport.LOGGER.warn("{} refused: {}", what, result.message());
		}
		return result.ok();
	}

	/** Marks the player as already warned and provoking, so gang hunters attack on sight. */
	private static void provoke(Mob mob, ServerPlayer player, long now) {
		CompoundTag encounters = mob.getPersistentData().m_128469_(HUMAN_STATE);
		CompoundTag state = encounters.m_128469_(player.m_20148_().toString());
		// State is keyed by the player's UUID string, under HUMAN_STATE.
		state.m_128379_("Provoked", true);
		state.m_128356_("WarnedAt", now);
		encounters.m_128365_(player.m_20148_().toString(), state);
		mob.getPersistentData().m_128365_(HUMAN_STATE, encounters);
	}

	/** Waypoints between two positions, snapped to the ground where it is loaded and close. */
	static List<BlockPos> trail(ServerLevel level, BlockPos from, BlockPos to) {
		List<BlockPos> points = new ArrayList<>();
		double dx = to.m_123341_() - from.m_123341_();
		double dy = to.m_123342_() - from.m_123342_();
		double dz = to.m_123343_() - from.m_123343_();
		// Uses one waypoint per 16 horizontal blocks, clamped to 4 to 8 steps. At 70 blocks that
		// is 4 steps: three interim points plus the destination. At 200 blocks it is capped at 8.
		int steps = Math.max(4, Math.min(8, (int) Math.round(Math.sqrt(dx * dx + dz * dz) / 16.0)));
		for (int i = 1; i < steps; i++) {
			int x = from.m_123341_() + (int) Math.round(dx * i / steps);
			int z = from.m_123343_() + (int) Math.round(dz * i / steps);
			int line = from.m_123342_() + (int) Math.round(dy * i / steps);
			int ground = level.m_46749_(new BlockPos(x, line, z))
					? level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) : line;
			// Ground height is used only where the chunk is loaded and within 6 blocks of the
			// straight line's height. Otherwise the interpolated height stands.
			points.add(new BlockPos(x, Math.abs(ground - line) <= 6 ? ground : line, z));
		}
		points.add(to);
		return points;
	}

	/** Starts a hunt on the player; returns a status line for the caller. */
	static String start(ServerLevel level, ServerPlayer player, String target) {
		int standing = standing(player, target);
		BlockPos center = huntSite(level, player);
		if (center == null) {
			return "No open, loaded ground 56-80 blocks away out of sight";
		}
		UUID id = UUID.randomUUID();
		List<Mob> squad = spawnSquad(level, center, player, target, squadSize(standing), id);
		if (squad.isEmpty()) {
			return "Could not place the squad at " + center.m_123344_();
		}
		record(level, player, target, squad, id);
		player.m_213846_(Component.m_237113_("You are being hunted: " + squad.size() + " of " + label(target)
				+ " are on your trail.").m_130938_(style -> style.m_178520_(0xD46868)));
		GartelioEvents.radio(level, center, "Hunters from " + label(target) + " are tracking someone. Stay off the roads");
		return "Hunt " + id + " (" + squad.size() + " from " + label(target) + ") at " + center.m_123344_();
	}

	/** Stores the active hunt and the cooldown before this target may hunt again. */
	static void record(ServerLevel level, ServerPlayer player, String target, List<Mob> squad, UUID id) {
		CompoundTag data = root(player);
		CompoundTag hunt = new CompoundTag();
		hunt.m_128362_("Id", id);
		hunt.m_128359_("Target", target);
		hunt.m_128405_("Size", squad.size());
		hunt.m_128356_("Expires", level.m_46467_() + HUNT_TICKS);
		hunt.m_128356_("Known", player.m_20183_().m_121878_());
		hunt.m_128356_("SeenAt", level.m_46467_());
		// Each member UUID is stored as two longs, most significant bits first. members() reads
		// them back in pairs.
		long[] members = new long[squad.size() * 2];
		for (int i = 0; i < squad.size(); i++) {
			members[i * 2] = squad.get(i).m_20148_().getMostSignificantBits();
			members[i * 2 + 1] = squad.get(i).m_20148_().getLeastSignificantBits();
		}
		hunt.m_128388_("Members", members);
		data.m_128365_("Hunt", hunt);
		// The cooldown starts when the hunt starts, not when it ends.
		data.m_128356_("Next_" + target, level.m_46467_() + GartelioEvents.bountyCooldown());
		save(player, data);
	}

	/** Faction rewarded when a gang's hunt squad is taken down. */
	static final String GANG_ENEMY = "wardens";
	/** Scenario owner of hunt squads. */
	static final ResourceLocation OWNER = ApiSupport.id("bounty_hunt");
	/**
	 * Reason recorded on reputation paid for a defeated squad.
	 */
	static final ResourceLocation DEFEATED = ApiSupport.id("bounty_defeated");
	/** Persistent-data keys for the hunt rules. */
	static final String HUNT_TAG = "GartelioBountyHunt", PREY_TAG = "GartelioBountyPrey";
        /**
         * Key for the poster data carried by the squad leader.
         */
        static final String LEADER_TAG = "GartelioBountyLeader";
        /** Standing gained with each rival of a faction whose squad you defeat. */
        static final int RIVAL_REWARD = 6;
        /**
         * Standing gained with GANG_ENEMY when a gang's squad is defeated.
         */
        static final int GANG_REWARD = 4;
        /**
         * Maximum number of loot items a squad leader drops besides its poster.
         */
        static final int LEADER_LOOT = 3;
	static final ResourceLocation PARDON = ApiSupport.id("bounty_pardon");
	/** Standing a pardon leaves you at: just off the list. */
	static final int PARDONED = -39;
	/**
	 * Days before the same target can be pardoned again.
	 */
	static final int PARDON_DAYS = 3;
	static final String FOOD = "apocalypsenow:canned_food";
	static final String IRON = "minecraft:iron_ingot";
	private static final String LATER = "GartelioEventsPardonLater";

	static Map<String, Integer> rewards(String target) {
		Map<String, Integer> rewards = new LinkedHashMap<>();
		if (isGang(target)) {
			rewards.put(GANG_ENEMY, GANG_REWARD);
		} else {
			NpcFactions.Definition faction = NpcFactions.get(name(target));
			if (faction != null) {
				faction.rivals().forEach(rival -> rewards.put(rival, RIVAL_REWARD));
			}
		}
		return rewards;
	}

	/** A hunter died: tick the squad count and pay out the first time it is emptied. */
	static void hunterDown(ServerLevel level, Mob hunter) {
		CompoundTag data = hunter.getPersistentData();
		if (!data.m_128403_(HUNT_TAG) || !data.m_128403_(PREY_TAG)) {
			return;
		}
		// Deaths only count while the hunted player is online.
		ServerPlayer player = level.m_7654_().m_6846_().m_11259_(data.m_128342_(PREY_TAG));
		if (player != null) {
			hunterDown(level, hunter, player);
		}
	}

	/** Counts a downed hunter against the player's current hunt and pays out once the squad is down. */
	static void hunterDown(ServerLevel level, Mob hunter, ServerPlayer player) {
		CompoundTag data = hunter.getPersistentData();
		// Bodies from another player's hunt are ignored.
		if (!data.m_128403_(HUNT_TAG) || !player.m_20148_().equals(data.m_128342_(PREY_TAG))) {
			return;
		}
		CompoundTag root = root(player);
		CompoundTag hunt = root.m_128469_("Hunt");
		if (!hunt.m_128403_("Id") || !hunt.m_128342_("Id").equals(data.m_128342_(HUNT_TAG))) {
			return; // a previous hunt's body
		}
		// Downed is saved before the size check, so partial kills carry over across updates.
		// Payout happens once, because end() drops the Hunt tag and any later body then fails the
		// Id check above.
		int downed = hunt.m_128451_("Downed") + 1;
		hunt.m_128405_("Downed", downed);
		root.m_128365_("Hunt", hunt);
		save(player, root);
		if (downed < hunt.m_128451_("Size")) {
			return; // wait for the squad to finish being dead
		}
		// squad down: lift standing with the rivals of whoever sent it, once
		String target = hunt.m_128461_("Target");
		List<String> paid = new ArrayList<>();
		rewards(target).forEach((faction, amount) -> {
			if (NpcApi.adjustReputation(player, faction, amount, DEFEATED, hunt.m_128342_("Id")).ok()) {
				paid.add(NpcFactions.get(faction).label() + " +" + amount);
			}
		});
		root = root(player);
		root.m_128405_("Defeated", root.m_128451_("Defeated") + 1);
		save(player, root);
		end(level, player, "You took down the hunters from " + label(target) + "."
				+ (paid.isEmpty() ? "" : " Word gets around: " + String.join(", ", paid) + "."));
	}

	/** Wanted poster dropped by a squad leader, built from the data stamped on it at spawn. */
	static ItemStack poster(CompoundTag data) {
		ItemStack paper = new ItemStack(Items.f_42516_);
		paper.m_41714_(Component.m_237113_("Wanted: " + data.m_128461_("Player"))
				.m_130938_(style -> style.m_131155_(false)));
		ListTag lore = new ListTag();
		for (String line : new String[]{"Dead or alive.", "Posted by " + label(data.m_128461_("Target")) + ".",
				"Standing: " + data.m_128451_("Standing")}) {
			lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(
					Component.m_237113_(line)
					.m_130938_(style -> style.m_178520_(0xB0A27A).m_131155_(true)))));
		}
		paper.m_41698_("display").m_128365_("Lore", lore);
		// The GartelioWanted copy keeps the Target key that poster(ItemStack, String) matches. A
		// poster therefore only discounts the pardon for the target that sent its squad.
		paper.m_41784_().m_128365_("GartelioWanted", data.m_6426_());
		return paper;
	}

        /** Rolls up to {@link #LEADER_LOOT} items from the {@code smallairdrop} table whose tier grows with the world's age. */
	static List<ItemStack> leaderLoot(ServerLevel level, Vec3 at) {
		// The tier is 1 plus one per 10 days, capped at 5. For example, day 25 gives tier 3, and
		// day 40 or later gives tier 5.
		int tier = Math.min(5, 1 + (int) (level.m_46468_() / 24000L) / 10);
		List<ItemStack> rolled = new ArrayList<>(level.m_7654_()
				.m_278653_().m_278676_(new ResourceLocation("dyairdrop", "chests/smallairdrop" + tier))
				.m_287195_(new LootParams.Builder(level)
						.m_287286_(LootContextParams.f_81460_, at)
						.m_287235_(LootContextParamSets.f_81411_)));
		Collections.shuffle(rolled);
		// The table is shuffled first, so the items kept are a random subset of up to three.
		return rolled.subList(0, Math.min(LEADER_LOOT, rolled.size()));
	}

	private static List<Mob> members(ServerLevel level, CompoundTag hunt) {
		List<Mob> alive = new ArrayList<>();
		long[] ids = hunt.m_128467_("Members");
		// Stepping in pairs ignores a trailing unpaired long. Members that are unloaded or dead
		// are left out.
		for (int i = 0; i + 1 < ids.length; i += 2) {
			if (level.m_8791_(new UUID(ids[i], ids[i + 1])) instanceof Mob mob && mob.m_6084_()) {
				alive.add(mob);
			}
		}
		return alive;
	}

	/**
	 * Removes the members that are still alive and clears the active hunt. A null message ends it
	 * silently.
	 */
	static void end(ServerLevel level, ServerPlayer player, String message) {
		CompoundTag data = root(player);
		if (!data.m_128441_("Hunt")) {
			return;
		}
		// Only the squad is removed, not the cooldown, so the target cannot hunt again before
		// Next_ passes.
		for (Mob mob : members(level, data.m_128469_("Hunt"))) {
			mob.m_146870_();
		}
		data.m_128473_("Hunt");
		save(player, data);
		if (message != null) {
			player.m_213846_(Component.m_237113_(message)
					.m_130938_(style -> style.m_178520_(0xD4A185)));
		}
	}

	/** Periodic hunt management: wanted board drift, spawning, tracking. */
	static void update(ServerLevel level, ServerPlayer player) {
		CompoundTag root = root(player);
		Map<String, Integer> wanted = wanted(player);

		// wanted-board drift announcements (catalog of tracked keys in "Wanted")
		CompoundTag known = root.m_128469_("Wanted");
		for (String target : wanted.keySet()) {
			// A target is announced only when it is newly added compared with the last saved
			// board.
			if (!known.m_128471_(target)) {
				player.m_213846_(Component
						.m_237113_(capitalize(label(target)) + " have put a price on your head. Expect hunters.")
						.m_130938_(style -> style.m_178520_(0xD46868)));
			}
		}
		for (String target : known.m_128431_()) {
			if (!wanted.containsKey(target)) {
				player.m_213846_(Component
						.m_237113_(capitalize(label(target)) + " are no longer hunting you.")
						.m_130938_(style -> style.m_178520_(0xA9C79A)));
			}
		}
		CompoundTag now = new CompoundTag();
		wanted.keySet().forEach(key -> now.m_128379_(key, true));
		// The earlier calls to wanted() and gangStanding() save their own changes, so root is read
		// again here; writing back the copy taken at the top would undo the day rollover.
		root = root(player);
		root.m_128365_("Wanted", now);
		save(player, root);

		// an active hunt ends when its squad is gone, has expired or has fallen far behind
		if (root.m_128441_("Hunt")) {
			CompoundTag hunt = root.m_128469_("Hunt");
			List<Mob> squad = members(level, hunt);
			String target = hunt.m_128461_("Target");
			if (squad.isEmpty()) {
				end(level, player, "You lost the hunters from " + label(target) + ", for now.");
				return;
			}
			// The hunt is lost only if every living member is farther than 160 blocks. The check
			// compares squared distances.
			boolean lost = squad.stream().allMatch(mob -> mob.m_20280_(player) > LOST_DISTANCE * LOST_DISTANCE);
			if (level.m_46467_() >= hunt.m_128454_("Expires") || lost) {
				end(level, player, "You lost the hunters from " + label(target) + ", for now.");
				return;
			}
			track(level, player, hunt, squad);
			return;
		}

		if (!GartelioEvents.bountiesEnabled() || player.m_7500_() || player.m_5833_()) {
			return;
		}
		String next = null;
		for (Map.Entry<String, Integer> entry : wanted.entrySet()) {
			// A target with no Next_ entry reads as 0 and is ready at once. Among ready targets,
			// the lowest standing is chosen.
			if (level.m_46467_() >= root.m_128454_("Next_" + entry.getKey())
					&& (next == null || entry.getValue() < wanted.get(next))) {
				next = entry.getKey(); // worst standing first
			}
		}
		if (next != null) {
			start(level, player, next);
		}
	}

	static final int SIGHT = 32;
	static final int ARRIVED = 6;
	private static final boolean STEALTH = ModList.get() != null && ModList.get().isLoaded("lazarusstealth");

	/**
	 * With Gartelio Stealth loaded its hook decides whether a hunter is on the
	 * player's trail; otherwise the hunter needs the player within {@link #SIGHT}
	 * blocks and in line of sight.
	 */
	static boolean perceives(Mob hunter, ServerPlayer player) {
		return STEALTH ? StealthHook.onTrail(hunter, player)
				: hunter.m_20280_(player) <= SIGHT * SIGHT && hunter.m_142582_(player);
	}
	/** Trail tips: stealth is a tradeoff, not a cloak. */
	static final long TIP_TICKS = 2400L;
	static final int TIP_SPREAD = 20;

	/** A tip fires once the trail is TIP_TICKS cold AND the last tip is too. */
	static boolean tipDue(long now, long seenAt, long tipAt) {
		// A missing TipAt reads as 0, so the first tip can fire as soon as the trail has been cold
		// for 2400 ticks.
		return now - seenAt >= TIP_TICKS && now - tipAt >= TIP_TICKS;
	}

	/** A rough position within TIP_SPREAD blocks of the player on each horizontal axis. */
	static BlockPos tip(BlockPos player, RandomSource random) {
		// Offsets on each axis range from -20 to 20, using nextInt(41) - 20.
		return player.m_7918_(random.m_188503_(2 * TIP_SPREAD + 1) - TIP_SPREAD, 0,
				random.m_188503_(2 * TIP_SPREAD + 1) - TIP_SPREAD);
	}

	/** Updates where the squad believes the player is and routes idle members there. */
	static void track(ServerLevel level, ServerPlayer player, CompoundTag hunt, List<Mob> squad) {
		long now = level.m_46467_();
		CompoundTag root = root(player);
		// A single member perceiving the player refreshes the shared position and SeenAt for the
		// whole squad.
		if (squad.stream().anyMatch(member -> perceives(member, player))) {
			hunt.m_128356_("Known", player.m_20183_().m_121878_());
			hunt.m_128356_("SeenAt", now);
		} else if (tipDue(now, hunt.m_128454_("SeenAt"), hunt.m_128454_("TipAt"))) {
			hunt.m_128356_("Known", tip(player.m_20183_(), level.f_46441_).m_121878_());
			hunt.m_128356_("TipAt", now);
			player.m_213846_(Component.m_237113_(
					"Someone sold you out: the hunters from " + label(hunt.m_128461_("Target"))
					+ " know roughly where you are.").m_130938_(style -> style.m_178520_(0xD48968)));
		}
		root.m_128365_("Hunt", hunt);
		save(player, root);
		BlockPos known = BlockPos.m_122022_(hunt.m_128454_("Known"));
		UUID id = hunt.m_128342_("Id");
		for (Mob mob : squad) {
			// Only members without a current target, and more than 6 blocks from the last known
			// position, are rerouted. Fighting members keep fighting.
			if (mob.m_5448_() == null && mob.m_20183_().m_123331_(known) > ARRIVED * ARRIVED) {
				NpcApi.setTravelRoute(mob, OWNER, id, trail(level, mob.m_20183_(), known));
			}
		}
	}

        private static String capitalize(String text) {
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/** Human-readable bounty state of a player. */
	static List<String> status(ServerPlayer player) {
		List<String> lines = new ArrayList<>();
		Map<String, Integer> wanted = wanted(player);
		lines.add(wanted.isEmpty() ? "Not wanted." : "Wanted by: " + wanted);
		lines.add("Gang standing: " + root(player).m_128469_("Gangs") + "; squads taken down: "
				+ root(player).m_128451_("Defeated"));
		CompoundTag hunt = root(player).m_128469_("Hunt");
		if (!hunt.m_128456_()) {
			lines.add("Active hunt by " + label(hunt.m_128461_("Target")) + ", "
					+ members(player.m_284548_(), hunt).size() + " alive; last known position "
					+ BlockPos.m_122022_(hunt.m_128454_("Known")).m_123344_());
		}
		return lines;
	}

	static final class Listener {
		@SubscribeEvent
		public void bountyTick(TickEvent.ServerTickEvent event) {
			// Hunts are updated once every 200 ticks, at remainder 71.
			if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % CHECK_TICKS != 71L) {
				return;
			}
			ServerLevel level = event.getServer().m_129783_();
			for (ServerPlayer player : level.m_6907_()) {
				if (player.m_6084_()) {
					Bounties.update(level, player);
				}
			}
		}

		@SubscribeEvent
		public void bountyDeath(LivingDeathEvent event) {
			if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
				return;
			}
			if (event.getEntity() instanceof ServerPlayer player) {
				// The player's death ends any active hunt without pay. The squads live in the
				// overworld, wherever the player died.
				Bounties.end(player.f_8924_.m_129783_(), player, null);
				return;
			}
			if (event.getEntity() instanceof Mob hunter) {
				Bounties.hunterDown(level, hunter);
			}
			if (Bounties.looter(event.getEntity()) && event.getSource().m_7639_() instanceof ServerPlayer killer) {
				String gang = Bounties.gangOf(level, event.getEntity());
				// Each looter kill costs 8, so a killer at -35 drops to -43 and crosses the -40
				// wanted line.
				Bounties.setGangStanding(killer, gang, Bounties.gangStanding(killer, gang) + GANG_KILL);
			}
		}

		@SubscribeEvent
		public void bountyLeaderDrops(LivingDropsEvent event) {
			LivingEntity victim = event.getEntity();
			if (victim.m_9236_() instanceof ServerLevel level && victim.getPersistentData().m_128441_(LEADER_TAG)) {
				List<ItemStack> items = new ArrayList<>(Bounties.leaderLoot(level, victim.m_20182_()));
				items.add(Bounties.poster(victim.getPersistentData().m_128469_(LEADER_TAG)));
				for (ItemStack stack : items) {
					// Drops spawn half a block above the victim's position.
					event.getDrops().add(new ItemEntity(level, victim.m_20185_(), victim.m_20186_() + 0.5,
							victim.m_20189_(), stack));
				}
			}
		}

		@SubscribeEvent
		public void bountyLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
			if (event.getEntity() instanceof ServerPlayer player && player.m_9236_().m_46472_() == Level.f_46428_) {
				Bounties.end(player.m_284548_(), player, null);
			}
		}
	}}
