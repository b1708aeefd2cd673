/*
 * Persists faction expedition state as world saved data: the next attempt time, the active
 * expedition id with its expiry, route and member UUIDs, and a short history of retired ids. UUID
 * lists are packed into long arrays, two longs per id.
 */
package com.gartelio.events;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

final class FactionExpeditionData extends SavedData {
	private static final String NAME = "gartelio_faction_expeditions";
	long nextAttempt;
	UUID activeId;
	long expires;
	long[] route = new long[0];
	final List<UUID> members = new ArrayList<>();
	final List<UUID> retired = new ArrayList<>();

	static FactionExpeditionData get(ServerLevel level) {
		return level.m_8895_().m_164861_(FactionExpeditionData::load,
				FactionExpeditionData::new, NAME);
	}

	private static FactionExpeditionData load(CompoundTag tag) {
		var data = new FactionExpeditionData();
		data.nextAttempt = tag.m_128454_("NextAttempt");
		if (tag.m_128403_("ActiveId")) data.activeId = tag.m_128342_("ActiveId");
		data.expires = tag.m_128454_("Expires");
		data.route = tag.m_128467_("Route");
		// UUIDs are stored as consecutive most/least significant bit pairs
		var ids = tag.m_128467_("Members");
		// The halving ignores an odd trailing long, so 5 longs give 2 UUIDs.
		for (int i = 0; i < ids.length / 2; i++)
			data.members.add(new UUID(ids[i * 2], ids[i * 2 + 1]));
		var old = tag.m_128467_("Retired");
		for (int i = 0; i < old.length / 2; i++)
			data.retired.add(new UUID(old[i * 2], old[i * 2 + 1]));
		return data;
	}

	/**
	 * Ends the active expedition: its id joins retired, which keeps only the newest 16 by dropping
	 * the oldest, then members and route are cleared and the data marked dirty. With no active id
	 * nothing is recorded, but the reset still happens.
	 */
	void retire() {
		if (activeId != null) {
			retired.add(activeId);
			if (retired.size() > 16) retired.remove(0);
		}
		activeId = null;
		members.clear();
		route = new long[0];
		m_77762_();
	}

	@Override
	public CompoundTag m_7176_(CompoundTag tag) {
		tag.m_128405_("DataVersion", 1);
		tag.m_128356_("NextAttempt", nextAttempt);
		if (activeId != null) tag.m_128362_("ActiveId", activeId);
		tag.m_128356_("Expires", expires);
		tag.m_128388_("Route", route);
		// Three members pack into six longs, most significant bits first for each.
		var ids = new long[members.size() * 2];
		for (int i = 0; i < members.size(); i++) {
			ids[i * 2] = members.get(i).getMostSignificantBits();
			ids[i * 2 + 1] = members.get(i).getLeastSignificantBits();
		}
		tag.m_128388_("Members", ids);
		var old = new long[retired.size() * 2];
		for (int i = 0; i < retired.size(); i++) {
			old[i * 2] = retired.get(i).getMostSignificantBits();
			old[i * 2 + 1] = retired.get(i).getLeastSignificantBits();
		}
		tag.m_128388_("Retired", old);
		return tag;
	}
}
