/*
 * Persists the state of faction skirmishes as world saved data: the time of the next attempt, the
 * last result text, rewards still owed to players, and at most one active Conflict. load accepts
 * both the current key names and older ones that used the default faction names, while saving
 * always writes the current names, so an older save is rewritten in the new layout the next time
 * it is saved. Member lists are stored as lists of compounds holding one Id each.
 */
package com.gartelio.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class FactionConflictData extends SavedData {
	private static final String NAME = "gartelio_faction_conflict";
	long nextAttempt;
	Conflict active;
	String lastResult = "No skirmish yet";
	final List<PendingReward> rewards = new ArrayList<>();

	static FactionConflictData get(ServerLevel level) {
		return level.m_8895_().m_164861_(FactionConflictData::load, FactionConflictData::new, NAME);
	}

	private static FactionConflictData load(CompoundTag tag) {
		var data = new FactionConflictData();
		data.nextAttempt = tag.m_128454_("NextAttempt");
		data.lastResult = tag.m_128461_("LastResult");
		for (var reward : tag.m_128437_("Rewards", 10)) {
			var entry = (CompoundTag) reward;
			// A reward missing either the Player or the Fight UUID is dropped; Faction is read as
			// a plain string.
			if (entry.m_128403_("Player") && entry.m_128403_("Fight"))
				data.rewards.add(new PendingReward(entry.m_128342_("Player"), entry.m_128342_("Fight"),
						entry.m_128461_("Faction")));
		}
		if (tag.m_128425_("Active", 10)) {
			var saved = tag.m_128469_("Active");
			// The active conflict is restored only when it has both a UUID Id and a long Pos;
			// otherwise active stays null.
			if (saved.m_128403_("Id") && saved.m_128425_("Pos", 4)) {
				// Missing faction names fall back to "rovers" and "wardens", the same pair the
				// four-argument constructor uses.
				var active = new Conflict(saved.m_128342_("Id"), BlockPos.m_122022_(saved.m_128454_("Pos")),
						saved.m_128454_("Started"), saved.m_128471_("Testing"),
						saved.m_128441_("FirstFaction") ? saved.m_128461_("FirstFaction") : "rovers",
						saved.m_128441_("SecondFaction") ? saved.m_128461_("SecondFaction") : "wardens");
				// Older saves store the member lists under the default faction names
				for (var member : saved.m_128437_(saved.m_128441_("FirstMembers") ? "FirstMembers" : "Rovers", 10)) {
					var entry = (CompoundTag) member;
					if (entry.m_128403_("Id")) active.firstMembers.add(entry.m_128342_("Id"));
				}
				for (var member : saved.m_128437_(saved.m_128441_("SecondMembers") ? "SecondMembers" : "Wardens", 10)) {
					var entry = (CompoundTag) member;
					if (entry.m_128403_("Id")) active.secondMembers.add(entry.m_128342_("Id"));
				}
				for (var participant : saved.m_128437_("Participants", 10)) {
					var entry = (CompoundTag) participant;
					// Each participant maps a player UUID to a side string; a later entry for the
					// same player replaces the earlier one.
					if (entry.m_128403_("Player")) active.participants.put(entry.m_128342_("Player"), entry.m_128461_("Side"));
				}
				data.active = active;
			}
		}
		return data;
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		tag.m_128405_("DataVersion", 2);
		tag.m_128356_("NextAttempt", nextAttempt);
		tag.m_128359_("LastResult", lastResult);
		var rewardTags = new ListTag();
		for (var reward : rewards) {
			var entry = new CompoundTag();
			entry.m_128362_("Player", reward.player);
			entry.m_128362_("Fight", reward.fight);
			entry.m_128359_("Faction", reward.faction);
			rewardTags.add(entry);
		}
		tag.m_128365_("Rewards", rewardTags);
		// With no active conflict the Active key is left out, which load reads as no conflict.
		if (active != null) {
			var saved = new CompoundTag();
			saved.m_128362_("Id", active.id);
			saved.m_128356_("Pos", active.pos.m_121878_());
			saved.m_128356_("Started", active.started);
			saved.m_128379_("Testing", active.testing);
			saved.m_128359_("FirstFaction", active.firstFaction);
			saved.m_128359_("SecondFaction", active.secondFaction);
			saved.m_128365_("FirstMembers", uuids(active.firstMembers));
			saved.m_128365_("SecondMembers", uuids(active.secondMembers));
			var participants = new ListTag();
			active.participants.forEach((player, side) -> {
				var entry = new CompoundTag();
				entry.m_128362_("Player", player);
				entry.m_128359_("Side", side);
				participants.add(entry);
			});
			saved.m_128365_("Participants", participants);
			tag.m_128365_("Active", saved);
		}
		return tag;
	}

	/**
	 * Wraps each UUID in its own compound under Id, the shape load expects for member lists,
	 * keeping list order.
	 */
	private static ListTag uuids(List<UUID> ids) {
		var list = new ListTag();
		for (var id : ids) {
			var entry = new CompoundTag();
			entry.m_128362_("Id", id);
			list.add(entry);
		}
		return list;
	}

	static final class Conflict {
		final UUID id;
		final BlockPos pos;
		final long started;
		final boolean testing;
		final String firstFaction;
		final String secondFaction;
		final List<UUID> firstMembers = new ArrayList<>();
		final List<UUID> secondMembers = new ArrayList<>();
		/**
		 * participants is a HashMap, so the order in which its entries are saved is not fixed.
		 */
		final Map<UUID, String> participants = new HashMap<>();

		/**
		 * Shorthand constructor that fills in the default faction pair.
		 */
		Conflict(UUID id, BlockPos pos, long started, boolean testing) {
			this(id, pos, started, testing, "rovers", "wardens");
		}

		Conflict(UUID id, BlockPos pos, long started, boolean testing,
				String firstFaction, String secondFaction) {
			this.id = id;
			this.pos = pos;
			this.started = started;
			this.testing = testing;
			this.firstFaction = firstFaction;
			this.secondFaction = secondFaction;
		}
	}

	/**
	 * A reward owed to player for the fight with UUID fight, tagged with a faction name.
	 */
	record PendingReward(UUID player, UUID fight, String faction) {}
}
