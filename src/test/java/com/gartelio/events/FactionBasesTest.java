/*
 * Checks faction bases on the shared host world. bases() creates three bases once, and every test
 * calls it before driving commands through Host.run and reading the text output. The tests cover
 * the outpost greeting, depot stock, staff roles and NPC orders, leader succession, staff
 * dialogue, the admin /lazarusbase commands, and FactionBaseData persistence. Requested and
 * resulting positions differ: haven, requested at -400, 400, reports as -416, 64, 384.
 */
package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.ScenarioOrder;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/** F2-F5, F9 and A9 at a rovers camp (384 64 384), a Haven refuge (-416 64 384) and a wardens fort (384 64 -416). */
class FactionBasesTest {
    /**
     * Shared by every test. A null value means the bases have not yet been created.
     */
    static BlockPos rovers, haven, wardens;

    /**
     * Being synchronized with a null check means creation runs once even if tests run in parallel.
     * Host.level() is called first so the world exists before Bases.create.
     */
    static synchronized void bases() {
        if (rovers != null) return;
        Host.level();
        rovers = Bases.create("rovers", 400, 400);
        haven = Bases.create("haven", -400, 400);
        wardens = Bases.create("wardens", 400, -400);
        Host.run("/tp 0 64 0", "/tick 1");
    }

    @Test
    void outpostGreetsOnceByStanding() {
        bases();
        // Spends two 200-tick waits beside the fort. Splitting with limit -1 yields occurrences
        // plus one, so this demands exactly one greeting in 400 ticks.
        String out = Host.run(Bases.tp(wardens, 10, 10), "/tick 200", "/tick 200");
        assertEquals(1, out.split("\\[chat\\] \\[wardens outpost\\] State your business\\.", -1).length - 1, out);
    }

    @Test
    void depotIsStocked() {
        bases();
        // The depot barrel is 9 blocks west and 1 block north of the base position. The player
        // stands there before /use opens it.
        String out = Host.run(Bases.tp(rovers, -9, 1), "/use " + (rovers.m_123341_() - 9) + " 64 " + (rovers.m_123343_() - 1));
        assertTrue(out.contains("[0] 3 minecraft:bread") && out.contains("[1] 2 minecraft:iron_ingot")
                && out.contains("[2] 1 apocalypsenow:bandage"), out);
    }

    @Test
    void refugeIsStaffedWithOrders() {
        bases();
        String roles = Host.run(Bases.tp(haven, 0, 0), "/lazarusbase roles");
        // Each staffed role line has "): " followed by the start of a UUID, so six matches means
        // six filled slots.
        assertEquals(6, roles.split("\\): [0-9a-f]{8}-", -1).length - 1, roles);
        // The UUID that the roles text lists for guard_a finds the mob in the level.
        Mob guard = (Mob) Host.level().m_8791_(UUID.fromString(Bases.slot(roles, "guard_a")));
        var order = NpcApi.assignment(guard).orElseThrow();
        assertEquals(ScenarioOrder.GUARD_AREA, order.order());
        // The guard is anchored 5 blocks south of the base position.
        assertEquals(haven.m_7918_(0, 0, 5), order.anchor().m_122646_());
        assertEquals("guard", NpcApi.profession(guard).orElseThrow().m_135815_());
    }

    @Test
    void leaderDeathPromotesAGuard() {
        bases();
        String roles = Host.run(Bases.tp(rovers, 0, 0), "/lazarusbase roles");
        String leader = Bases.slot(roles, "leader"), guard = Bases.slot(roles, "guard_a");
        // Kill, roles and inspect run in one call so the output shows both the new leader and the
        // vacant guard slot.
        String out = Host.run("/kill " + leader, "/lazarusbase roles", "/lazarusbase inspect");
        assertEquals(guard, Bases.slot(out, "leader"));
        assertTrue(out.contains("guard_a (guard): vacant"), out);
        long ready = Long.parseLong(Bases.find(out, "leader ready at (\\d+)"));
        // The leader slot becomes ready one day (24000 ticks) after the current game time, so no
        // tick may pass between the kill and this read.
        assertEquals(Host.level().m_46467_() + 24000, ready);
        out = Host.run(Bases.tp(rovers, 0, 7), "/talk " + guard);
        assertTrue(out.contains("Give us a day to settle the succession."), out);
    }

    @Test
    void staffTalkByProfessionAndHavenRequest() {
        bases();
        String roles = Host.run(Bases.tp(rovers, 0, 0), "/lazarusbase roles");
        String out = Host.run(Bases.tp(rovers, -7, 6), "/talk " + Bases.slot(roles, "armorer"));
        assertTrue(out.contains("I keep weapons and protection ready."), out);
        roles = Host.run(Bases.tp(haven, 0, 0), "/lazarusbase roles");
        // The first /abandon clears any task from earlier tests so the leader offers one. /pick 1
        // chooses the refuge request, and the last /abandon leaves no task behind.
        out = Host.run("/abandon", Bases.tp(haven, -5, -4), "/talk " + Bases.slot(roles, "leader"), "/pick 1", "/abandon");
        assertTrue(out.contains("[1] What does the refuge need today?"), out);
        assertTrue(out.contains("Task offered: "), out);
    }

    @Test
    void adminBaseCommands() {
        bases();
        // Run 2000 blocks south of the origin, far from every base. Inspect and roles each report
        // no base within 32 blocks, and the mission needs the player near a base.
        String out = Host.run("/tp 0 64 -2000", "/lazarusbase list", "/lazarusbase locate haven", "/lazarusbase locate military",
                "/lazarusbase inspect", "/lazarusbase roles", "/lazarusbase mission recon", "/lazarusbase check haven");
        assertTrue(out.contains("rovers ") && out.contains("; garrison ") && out.contains("; stock "), out);
        assertTrue(out.contains("haven base ") && out.contains(" at -416, 64, 384"), out);
        assertTrue(out.contains("[error] No registered base for military."), out);
        assertEquals(2, out.split("No base within 32 blocks\\.", -1).length - 1, out);
        assertTrue(out.contains("Stand near a faction base; both bases must exist."), out);
        assertTrue(out.contains("Placement blocked: faction already has a base") && out.contains("Best haven site at "), out);
        // Next to haven, inspect reports the stored template and origin. Checking military lists
        // the factions that have base profiles.
        out = Host.run(Bases.tp(haven, 0, 0), "/lazarusbase inspect", "/lazarusbase check military");
        assertTrue(out.contains("; template v2; position -416, 64, 384; origin operator; assigned "), out);
        assertTrue(out.contains("Choose a faction with a base profile: [rovers, wardens, haven]"), out);
    }

    @Test
    void baseDataSurvivesSaveAndLoad() {
        bases();
        ServerLevel level = Host.level();
        FactionBaseData data = FactionBaseData.get(level);
        FactionBaseData.Base rover = data.faction("rovers");
        rover.guests.put("guest_x", new CompoundTag());
        rover.stock = 37;
        // Builds a record for a faction without a base profile, storing the position as a packed
        // long.
        CompoundTag unknown = new CompoundTag();
        unknown.m_128362_("Id", UUID.randomUUID());
        unknown.m_128359_("Faction", "bandits");
        unknown.m_128356_("Pos", new BlockPos(90000, 64, 90000).m_121878_());
        data.unavailableBases.add(unknown);
        data.pending.add(42L);
        // Marks the data dirty so level.save writes it. The new ServerLevel then reads it back
        // from the server's storage.
        data.m_77762_();
        level.save();
        FactionBaseData loaded = FactionBaseData.get(new ServerLevel(level.m_7654_()));
        assertEquals(data.bases.size(), loaded.bases.size());
        for (FactionBaseData.Base base : data.bases) {
            FactionBaseData.Base back = loaded.faction(base.faction);
            assertEquals(base.id, back.id);
            assertEquals(base.pos, back.pos);
            assertEquals(base.origin, back.origin);
            assertEquals(base.staff, back.staff);
            assertEquals(base.guests.keySet(), back.guests.keySet());
            assertEquals(base.stock, back.stock);
            assertEquals(base.leaderReadyAt, back.leaderReadyAt);
            assertEquals(base.lastStaffCheck, back.lastStaffCheck);
        }
        assertEquals(data.pending, loaded.pending);
        // The bandits record survives loading and counts as occupied 100 blocks away within a
        // radius of 256, yet faction lookup ignores it.
        assertTrue(loaded.occupiedNear(new BlockPos(90000, 64, 90100), 256));
        assertNull(loaded.faction("bandits"));
    }
}
