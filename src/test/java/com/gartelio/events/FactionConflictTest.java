/*
 * Checks faction conflict on the shared host: a natural skirmish near the wardens fort and the
 * reward for helping, a test skirmish cleared while its members are unloaded, an expedition that
 * leads to its outpost and then expires, and persistence of FactionConflictData and
 * FactionExpeditionData. bases() creates the rovers camp and wardens fort once for all tests.
 * political reads the player's political standing from /standing.
 */
package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartelio.npcs.api.NpcApi;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** F10, F11, A10 with a rovers camp (384 64 384) and a wardens fort (384 64 784). */
class FactionConflictTest {
    static BlockPos rovers, wardens;

    /**
     * Creates the bases only once, so tests that run later reuse them.
     */
    static synchronized void bases() {
        if (rovers != null) return;
        Host.level();
        rovers = Bases.create("rovers", 400, 400);
        wardens = Bases.create("wardens", 400, 800);
    }

    static int political(String faction) {
        // Captures the number after "political". Example: "rovers 5 (political -2)" gives -2.
        return Integer.parseInt(Bases.find(Host.run("/standing"), faction + " -?\\d+ \\(political (-?\\d+)\\)"));
    }

    @Test
    void skirmishNearABaseRewardsTheAssist() {
        bases();
        // A next attempt of 0 makes a skirmish due at once, so the 1200 ticks near the fort start
        // one.
        FactionConflictData.get(Host.level()).nextAttempt = 0;
        int before = political("rovers");
        String out = Host.run(Bases.tp(wardens, 0, -20), "/tick 1200");
        assertTrue(out.contains("[chat] Distant gunfire: Wardens and Rovers are fighting nearby."), out);
        FactionConflictData.Conflict fight = FactionConflictData.get(Host.level()).active;
        // Killing every first-side member ends the fight, and Rovers win. The first side is
        // therefore the wardens.
        for (UUID id : fight.firstMembers) Host.run("/kill " + id);
        out = Host.run("/tick 40", "/lazarusskirmish status");
        assertTrue(out.contains("[chat] Skirmish ended: Rovers won.") && out.contains("last: " + fight.id + ": Rovers won"), out);
        // Helping the winning side raises the player's political standing with the rovers by 3.
        assertEquals(before + 3, political("rovers"));
        assertEquals(95, FactionBaseData.get(Host.level()).faction("wardens").stock);
    }

    @Test
    void testSkirmishClearedWhileAwayIsReleasedOnReload() {
        bases();
        // Starts a test skirmish at the player's position, 3000 blocks from the bases.
        String out = Host.run("/tp 0 64 -3000", "/lazarusskirmish test", "/lazarusskirmish status");
        FactionConflictData.Conflict fight = FactionConflictData.get(Host.level()).active;
        assertTrue(out.contains("Test skirmish " + fight.id + " started.") && out.contains("Active skirmish " + fight.id + " at 0, 64, -3000"), out);
        // The player moves 3000 blocks away, so the fight is cleared while its members are
        // unloaded. The second clear errors because nothing is active. Returning and ticking once
        // loads the members again.
        out = Host.run("/tp 0 64 -6000", "/tick 1", "/lazarusskirmish clear", "/lazarusskirmish status", "/lazarusskirmish clear",
                "/tp 0 64 -3000", "/tick 1");
        assertTrue(out.contains("last: " + fight.id + ": test cleared") && out.contains("[error] Only an active test skirmish can be cleared."), out);
        // After the reload each second-side member has no scenario order left.
        for (UUID id : fight.secondMembers) assertTrue(NpcApi.assignment((Mob) Host.level().m_8791_(id)).isEmpty());
    }

    @Test
    void expeditionPointsToItsOutpostThenExpires() {
        bases();
        // The second command reports the active expedition instead of spawning another one.
        String out = Host.run("/tp 384 64 -1500", "/lazarusbase expedition", "/lazarusbase expedition");
        FactionExpeditionData data = FactionExpeditionData.get(Host.level());
        UUID id = data.activeId;
        assertTrue(out.contains("Expedition " + id + " spawned nearby.") && out.contains("Expedition already active: " + id), out);
        Entity member = Host.level().m_8791_(data.members.get(0));
        String faction = NpcApi.identity((Mob) member).orElseThrow().faction();
        BlockPos base = FactionBaseData.get(Host.level()).faction(faction).pos, at = member.m_20183_();
        // Talks to a member, marks the outpost in the journal, accepts the task, then stands at
        // the faction's base. Twenty ticks complete the task there.
        out = Host.run("/abandon", Bases.tp(at, 2, 0), "/talk " + member.m_20148_(), "/pick 1", "/accept", Bases.tp(base, 0, 0), "/tick 20");
        assertTrue(out.contains("Looking for the " + faction + "? Our outpost lies ") && out.contains("[1] Mark it in my journal"), out);
        assertTrue(out.contains("Task \"Find the " + faction + " outpost\": completed"), out);
        // After 12000 ticks the old expedition has expired, so the command spawns a fresh one.
        // Standing where the member stood and ticking lets it be removed.
        out = Host.run("/tick 12000", "/lazarusbase expedition", Bases.tp(at, 0, 0), "/tick 1");
        assertTrue(out.contains("spawned nearby.") && !out.contains("already active"), out);
        assertTrue(member.m_213877_() && data.retired.contains(id));
    }

    @Test
    void conflictAndExpeditionDataSurviveSaveAndLoad() {
        ServerLevel level = Host.level();
        FactionConflictData conflict = FactionConflictData.get(level);
        FactionExpeditionData expedition = FactionExpeditionData.get(level);
        // The live conflict is kept so it can be restored after saving, leaving other tests on the
        // shared host unaffected. The reload reads what was saved.
        FactionConflictData.Conflict saved = conflict.active;
        FactionConflictData.Conflict fight = new FactionConflictData.Conflict(UUID.randomUUID(), new BlockPos(5, 64, 7), 99, true, "wardens", "rovers");
        fight.firstMembers.add(UUID.randomUUID());
        fight.secondMembers.add(UUID.randomUUID());
        fight.participants.put(UUID.randomUUID(), "mixed");
        UUID player = UUID.randomUUID();
        conflict.active = fight;
        conflict.rewards.add(new FactionConflictData.PendingReward(player, fight.id, "rovers"));
        conflict.m_77762_();
        FactionExpeditionData old = new FactionExpeditionData();
        // Retiring 18 expeditions leaves only 16 ids, so the retired list is capped at 16.
        for (int i = 0; i < 18; i++) { old.activeId = UUID.randomUUID(); old.retire(); }
        assertEquals(16, old.retired.size());
        List<UUID> retired = List.copyOf(expedition.retired);
        expedition.retired.clear();
        expedition.retired.addAll(old.retired);
        expedition.m_77762_();
        level.save();
        conflict.active = saved;
        conflict.rewards.removeIf(r -> r.player().equals(player));
        expedition.retired.clear();
        expedition.retired.addAll(retired);
        ServerLevel reloaded = new ServerLevel(level.m_7654_());
        FactionConflictData.Conflict back = FactionConflictData.get(reloaded).active;
        // Compares every conflict field in one assertion by listing both sides in the same order.
        assertEquals(List.of(fight.id, fight.pos, 99L, true, "wardens", "rovers", fight.firstMembers, fight.secondMembers, fight.participants),
                List.of(back.id, back.pos, back.started, back.testing, back.firstFaction, back.secondFaction, back.firstMembers, back.secondMembers, back.participants));
        assertTrue(FactionConflictData.get(reloaded).rewards.contains(new FactionConflictData.PendingReward(player, fight.id, "rovers")));
        FactionExpeditionData loaded = FactionExpeditionData.get(reloaded);
        assertEquals(old.retired, loaded.retired);
        assertEquals(expedition.nextAttempt, loaded.nextAttempt);
    }
}
