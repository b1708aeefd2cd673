/*
 * Keeps each level's faction base records as world saved data, created or loaded on demand by get.
 * load turns each saved entry into a Base, except entries whose faction has no BaseRoster profile,
 * which stay as raw tags; saving writes the live bases and then those tags back, so both
 * round-trip. Staff UUIDs are positioned by the slot order of each base's BaseRoster layout.
 * pending holds chunk keys in insertion order, and retry lets callers requeue one a limited number
 * of times.
 */
package com.gartelio.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class FactionBaseData extends SavedData {
	static final int VERSION = 2;
	private static final String NAME = "gartelio_faction_bases";
	final List<Base> bases = new ArrayList<>();
	final List<CompoundTag> unavailableBases = new ArrayList<>();
	final Set<Long> pending = new LinkedHashSet<>();
	private final Map<Long, Integer> retries = new HashMap<>();

	static FactionBaseData get(ServerLevel level) {
		return level.m_8895_().m_164861_(FactionBaseData::load, FactionBaseData::new, NAME);
	}

	private static FactionBaseData load(CompoundTag tag) {
		var data = new FactionBaseData();
		for (var chunk : tag.m_128467_("Pending")) data.pending.add(chunk);
		for (var element : tag.m_128437_("Bases", 10)) {
			var saved = (CompoundTag) element;
			// Entries without a UUID Id or a long Pos are dropped, not kept as raw tags.
			if (!saved.m_128403_("Id") || !saved.m_128425_("Pos", 4)) continue;
			var faction = saved.m_128461_("Faction");
			// Bases of factions that are not loaded are kept as raw tags so they survive a save
			if (BaseRoster.profile(faction) == null) {
				data.unavailableBases.add(saved.m_6426_());
				continue;
			}
			// floorMod folds Rotation into 0..3, so -1 becomes 3 and 5 becomes 1; a missing Origin
			// reads as "legacy".
			var base = new Base(saved.m_128342_("Id"), faction,
					BlockPos.m_122022_(saved.m_128454_("Pos")), Math.floorMod(saved.m_128451_("Rotation"), 4),
					saved.m_128471_("Discovered"),
					saved.m_128441_("Origin") ? saved.m_128461_("Origin") : "legacy");
			// A missing int ModelVersion means 1 and a missing Stock means 100; Stock is then
			// clamped to 0..100, so 150 loads as 100.
			base.model = saved.m_128425_("ModelVersion", 3) ? saved.m_128451_("ModelVersion") : 1;
			base.lastStaffCheck = saved.m_128454_("LastStaffCheck");
			base.leaderReadyAt = saved.m_128454_("LeaderReadyAt");
			base.stock = Math.max(0, Math.min(100, saved.m_128425_("Stock", 3)
					? saved.m_128451_("Stock") : 100));
			var index = 0;
			for (var member : saved.m_128437_("Staff", 10)) {
				var entry = (CompoundTag) member;
				var layout = BaseRoster.layout(base);
				// Older saves have no slot id; their staff entries are stored in slot order
				int slot = entry.m_128425_("Slot", 8) ? layout.index(entry.m_128461_("Slot")) : index;
				// index counts every entry, even skipped ones; a slot outside 0..slots-1 or an
				// entry without an Id is skipped.
				if (slot >= 0 && slot < layout.slots().length && entry.m_128403_("Id")) {
					while (base.staff.size() <= slot) base.staff.add(new UUID(0, 0));
					base.staff.set(slot, entry.m_128342_("Id"));
				}
				index++;
			}
			var guests = saved.m_128469_("Guests");
			for (var slot : guests.m_128431_()) base.guests.put(slot, guests.m_128469_(slot).m_6426_());
			if (base.staff.size() < BaseRoster.layout(base).slots().length) base.lastStaffCheck = 0L;
			data.bases.add(base);
		}
		return data;
	}

	/**
	 * Calls 1 to 4 for a chunk move it to the end of pending, adding it if absent, and return
	 * true; call 5 returns false and resets its count so counting starts over. Counts live only in
	 * memory and are not saved.
	 */
	boolean retry(long chunk) {
		int tries = retries.merge(chunk, 1, Integer::sum);
		if (tries > 4) {
			retries.remove(chunk);
			return false;
		}
		pending.remove(chunk);
		pending.add(chunk);
		return true;
	}

	Base add(String faction, BlockPos pos, int rotation, String origin) {
		// pos is stored as an immutable copy, and the data is marked dirty so the new base gets
		// saved.
		var base = new Base(UUID.randomUUID(), faction, pos.m_7949_(), rotation, false, origin);
		bases.add(base);
		m_77762_();
		return base;
	}

	Base faction(String faction) {
		return bases.stream().filter(base -> base.faction.equals(faction)).findFirst().orElse(null);
	}

	/**
	 * Compares squared distance with radius squared, so radius 8 accepts a squared distance up to
	 * 64; the first match in list order wins, else null.
	 */
	Base near(BlockPos pos, double radius) {
		return bases.stream().filter(base -> base.pos.m_123331_(pos) <= radius * radius)
				.findFirst().orElse(null);
	}

	/**
	 * Also checks the raw unavailable-base tags, so land near a base of an unloaded faction still
	 * counts as taken.
	 */
	boolean occupiedNear(BlockPos pos, double radius) {
		return near(pos, radius) != null || unavailableBases.stream().anyMatch(saved ->
				saved.m_128425_("Pos", 4)
						&& BlockPos.m_122022_(saved.m_128454_("Pos")).m_123331_(pos) <= radius * radius);
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		tag.m_128405_("DataVersion", VERSION);
		tag.m_128388_("Pending", pending.stream().mapToLong(Long::longValue).toArray());
		var list = new ListTag();
		for (var base : bases) {
			var entry = new CompoundTag();
			entry.m_128362_("Id", base.id);
			entry.m_128359_("Faction", base.faction);
			entry.m_128359_("Dimension", "minecraft:overworld");
			entry.m_128359_("Origin", base.origin);
			entry.m_128359_("State", "operational");
			var layout = BaseRoster.layout(base);
			entry.m_128405_("ModelVersion", base.model);
			entry.m_128405_("Width", layout.width());
			entry.m_128405_("Depth", layout.depth());
			entry.m_128356_("Pos", base.pos.m_121878_());
			entry.m_128405_("Rotation", base.rotation);
			entry.m_128379_("Discovered", base.discovered);
			entry.m_128356_("LastStaffCheck", base.lastStaffCheck);
			entry.m_128356_("LeaderReadyAt", base.leaderReadyAt);
			entry.m_128405_("RosterCapacity", BaseRoster.MAX_CAPACITY);
			entry.m_128405_("Stock", base.stock);
			var staff = new ListTag();
			for (int i = 0; i < base.staff.size(); i++) {
				var member = new CompoundTag();
				member.m_128362_("Id", base.staff.get(i));
				var slots = BaseRoster.layout(base).slots();
				// Staff past the layout's slots get no Slot; on load their list position is also
				// out of range, so they are skipped.
				if (i < slots.length) member.m_128359_("Slot", slots[i].id());
				staff.add(member);
			}
			entry.m_128365_("Staff", staff);
			var guests = new CompoundTag();
			base.guests.forEach((slot, guest) -> guests.m_128365_(slot, guest.m_6426_()));
			if (!guests.m_128456_()) entry.m_128365_("Guests", guests);
			list.add(entry);
		}
		// Copies of the raw unavailable-base tags follow the live bases so they are written back
		// unchanged.
		for (var unavailable : unavailableBases) list.add(unavailable.m_6426_());
		tag.m_128365_("Bases", list);
		return tag;
	}

	static final class Base {
		final UUID id;
		final String faction;
		final BlockPos pos;
		final int rotation;
		final String origin;
		final List<UUID> staff = new ArrayList<>();
		final Map<String, CompoundTag> guests = new LinkedHashMap<>();
		boolean discovered;
		long lastStaffCheck;
		long leaderReadyAt;
		int stock = 100;
		int model = BaseRoster.CURRENT_MODEL;

		Base(UUID id, String faction, BlockPos pos, int rotation, boolean discovered, String origin) {
			this.id = id;
			this.faction = faction;
			this.pos = pos;
			this.rotation = rotation;
			this.discovered = discovered;
			this.origin = origin;
		}
	}
}
