/*
 * Keeps one level's encounter list, site-key set, next-attempt value and last result text as saved
 * data, which get loads or creates on first access. add, remove, prune and result mark the data
 * changed so the whole state is written back. Code that changes sites, nextAttempt, discovered or
 * an encounter's data directly must mark it changed itself.
 */
package com.gartelio.events;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved encounters and scheduling state for a level.
 */
final class EventData extends SavedData {
    private static final String NAME = "gartelio_events";

    /**
     * Starts at 0, and load reads 0 when the key is absent.
     */
    long nextAttempt;
    /**
     * Replaced on load by the saved text, which reads as an empty string if the key is missing.
     */
    String lastResult = "No attempt yet";
    final List<Encounter> encounters = new ArrayList<>();
    /** Site keys, saved under TerritorySites. */
    final Set<String> sites = new HashSet<>();

    static EventData get(ServerLevel level) {
        return level.m_8895_().m_164861_(EventData::load, EventData::new, NAME);
    }

    private static EventData load(CompoundTag tag) {
        EventData data = new EventData();
        data.nextAttempt = tag.m_128454_("NextAttempt");
        data.lastResult = tag.m_128461_("LastResult");
        // Type 8 selects string entries; a saved list of any other type reads as empty.
        for (Tag site : tag.m_128437_("TerritorySites", 8)) {
            data.sites.add(site.m_7916_());
        }
        for (Tag entry : tag.m_128437_("Encounters", 10)) {
            CompoundTag saved = (CompoundTag) entry;
            Encounter encounter = new Encounter(
                    saved.m_128342_("Id"),
                    saved.m_128461_("Type"),
                    BlockPos.m_122022_(saved.m_128454_("Pos")),
                    saved.m_128454_("Created"),
                    saved.m_128471_("Discovered"));
            // Merged into the encounter's existing tag because the data field is final.
            encounter.data.m_128391_(saved.m_128469_("Data"));
            data.encounters.add(encounter);
        }
        return data;
    }

    Encounter add(UUID id, String type, BlockPos pos, long now) {
        // New encounters always start undiscovered and with empty data.
        Encounter encounter = new Encounter(id, type, pos.m_7949_(), now, false);
        this.encounters.add(encounter);
        this.m_77762_();
        return encounter;
    }

    boolean remove(UUID id) {
        boolean removed = this.encounters.removeIf(encounter -> encounter.id.equals(id));
        if (removed) {
            this.m_77762_();
        }
        return removed;
    }

    /** Drops non-persistent encounters older than 168000 ticks (seven in-game days). */
    void prune(long now) {
        boolean changed = false;
        Iterator<Encounter> iterator = this.encounters.iterator();
        while (iterator.hasNext()) {
            Encounter next = iterator.next();
            // Example: an encounter created at 1,000 is dropped once now passes 169,000; at
            // exactly 169,000 it stays.
            if (!next.data.m_128471_("Persistent") && now - next.created > 168_000L) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            this.m_77762_();
        }
    }

    /** True when an encounter other than natural gas lies within 128 blocks. */
    boolean near(BlockPos pos) {
        for (Encounter encounter : this.encounters) {
            // Compares squared distance, so near means strictly under 16,384; a position exactly
            // 128 blocks away does not count.
            if (!"natural_gas".equals(encounter.type) && encounter.pos.m_123331_(pos) < 128.0D * 128.0D) {
                return true;
            }
        }
        return false;
    }

    void result(String result) {
        this.lastResult = result;
        this.m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128356_("NextAttempt", this.nextAttempt);
        tag.m_128359_("LastResult", this.lastResult);
        ListTag sitesTag = new ListTag();
        // Sorted so that the saved order is stable whatever the hash set's iteration order.
        this.sites.stream().sorted().forEach(site -> sitesTag.add(StringTag.m_129297_(site)));
        tag.m_128365_("TerritorySites", sitesTag);
        ListTag saved = new ListTag();
        for (Encounter encounter : encounters) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", encounter.id);
            entry.m_128359_("Type", encounter.type);
            entry.m_128356_("Pos", encounter.pos.m_121878_());
            entry.m_128356_("Created", encounter.created);
            entry.m_128379_("Discovered", encounter.discovered);
            // Empty data is omitted; load then merges an empty tag, so the round trip leaves it
            // unchanged.
            if (!encounter.data.m_128456_()) {
                entry.m_128365_("Data", encounter.data.m_6426_());
            }
            saved.add(entry);
        }
        tag.m_128365_("Encounters", saved);
        return tag;
    }

    /**
     * Every field except discovered and data is fixed once the encounter is created.
     */
    static final class Encounter {
        final UUID id;
        final String type;
        final BlockPos pos;
        final long created;
        boolean discovered;
        /** Behavior-specific state, saved with the encounter. */
        final CompoundTag data = new CompoundTag();

        Encounter(UUID id, String type, BlockPos pos, long created, boolean discovered) {
            this.id = id;
            this.type = type;
            this.pos = pos;
            this.created = created;
            this.discovered = discovered;
        }
    }
}
