/*
 * Drives the mission chain from the rovers leader against the wardens fort: dialogue offers, recon
 * from the right range with line of sight, theft at the depot seen by a guard, and depot rules.
 * bases() creates both bases once and caches the leader's UUID. atLeader clears any task and
 * stands beside the leader before running commands, and slots counts the inventory slots holding
 * an item.
 */
package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartelio.npcs.api.NpcApi;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** F6-F8: the rovers leader (380 64 378) sends the player against the wardens fort (384 64 784, depot 374 64 785). */
class FactionMissionsTest {
    static BlockPos rovers, wardens;
    static String leader;
    /**
     * The fort is at 384 64 784, so the depot barrel is 10 blocks west and 1 block south of it.
     */
    static final String DEPOT = "/use 374 64 785";

    static synchronized void bases() {
        if (rovers != null) return;
        Host.level();
        rovers = Bases.create("rovers", 400, 400);
        wardens = Bases.create("wardens", 400, 800);
        leader = Bases.slot(Host.run(Bases.tp(rovers, 0, 0), "/lazarusbase roles"), "leader");
    }

    static String atLeader(String... commands) {
        // /abandon first so a task left by another test does not block a new offer.
        Host.run("/abandon", Bases.tp(rovers, -4, -5));
        return Host.run(commands);
    }

    /** Inventory slots holding the item (paper: the sealed packages). */
    static int slots(Item item) {
        ServerPlayer player = Host.player();
        int count = 0;
        // Counts slots, not items, so a stack of three counts as one.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) if (player.m_150109_().m_8020_(i).m_150930_(item)) count++;
        return count;
    }

    @Test
    void leaderOffersMissions() {
        bases();
        // Talks to the leader, picks the second option to take the supply task, and talks again.
        // The second talk gives the report and "(has nothing to say)".
        String out = atLeader("/talk " + leader, "/pick 2", "/talk " + leader);
        assertTrue(out.contains("Rival activity lies south. Can you investigate for rovers?") && out.contains("[1] Scout their outpost")
                && out.contains("[2] Recover their supplies") && out.contains("[3] Trade and services"), out);
        assertTrue(out.contains("Task offered: Recover rival supplies"), out);
        assertTrue(out.contains("Last report: rival outpost south, roughly 400 blocks away."), out);
        assertTrue(out.contains("(has nothing to say)"), out);
    }

    @Test
    void reconFromRangeWithSight() {
        bases();
        int before = NpcApi.reputation(Host.player(), "rovers");
        // Standing 34 blocks north of the fort, inside the 16 to 48 range with clear sight, 120
        // ticks of observation make the task ready.
        String out = atLeader("/lazarusbase mission recon", "/accept", Bases.tp(wardens, 0, -34), "/tick 120");
        assertTrue(out.contains("Task \"Scout the rival outpost\": ready"), out);
        out = Host.run(Bases.tp(rovers, -4, -5), "/turnin");
        assertTrue(out.contains("Task \"Scout the rival outpost\": completed"), out);
        assertEquals(1, slots(Items.f_42522_), "the compass of the reward");
        assertEquals(before + 4, NpcApi.reputation(Host.player(), "rovers"));
    }

    @Test
    void reconCountsOnlyFrom16To48BlocksInSight() {
        bases();
        // A stone wall at x 410 blocks sight of the fort from the east.
        Host.run("/fill 410 60 770 410 90 800 minecraft:stone");
        // Tries three spots: 10 blocks away is too near, 60 is too far, and 34 east behind the
        // wall has no sight. The journal shows no observation counted.
        String out = atLeader("/lazarusbase mission recon", "/accept", Bases.tp(wardens, 0, -10), "/tick 100",
                Bases.tp(wardens, 0, -60), "/tick 100", Bases.tp(wardens, 34, 0), "/tick 100", "/journal", "/abandon");
        assertTrue(out.contains("Progress: Observation: 0/5"), out);
    }

    @Test
    void theftAtTheDepotCaughtByAGuard() {
        bases();
        int stock = FactionBaseData.get(Host.level()).faction("wardens").stock;
        int rovers = NpcApi.reputation(Host.player(), "rovers"), wardens = NpcApi.reputation(Host.player(), "wardens");
        // Taking from the depot while a guard watches costs 5 wardens standing. The package is
        // still secured and the wardens stock drops by 10.
        String out = atLeader("/lazarusbase mission theft", "/accept", "/tp 375 64 786", DEPOT);
        assertTrue(out.contains("[chat] A guard spotted the theft. wardens standing -5.")
                && out.contains("[chat] Package secured. Return to the mission giver.") && out.contains("was cancelled"), out);
        assertEquals(stock - 10, FactionBaseData.get(Host.level()).faction("wardens").stock);
        // this.rovers is the base position, since the local rovers holds the reputation.
        out = Host.run(Bases.tp(this.rovers, -4, -5), "/turnin");
        assertTrue(out.contains("Task \"Recover rival supplies\": completed"), out);
        assertEquals(0, slots(Items.f_42516_));
        assertEquals(rovers + 8, NpcApi.reputation(Host.player(), "rovers"));
        assertEquals(wardens - 5, NpcApi.reputation(Host.player(), "wardens"));
    }

    @Test
    void depotRules() {
        bases();
        String out = atLeader("/tp 375 64 786", DEPOT);
        assertTrue(out.contains("Opened minecraft:barrel at 374, 64, 785:"), out);
        // Taking the package gives one paper slot, and abandoning the task removes it.
        atLeader("/lazarusbase mission theft", "/accept", "/tp 375 64 786", DEPOT);
        assertEquals(1, slots(Items.f_42516_));
        Host.run("/abandon");
        assertEquals(0, slots(Items.f_42516_));
        FactionBaseData.Base target = FactionBaseData.get(Host.level()).faction("wardens");
        int stock = target.stock;
        // Sets the stock to zero to get the empty-depot message, then restores it so tests sharing
        // the world see the old stock.
        target.stock = 0;
        out = atLeader("/lazarusbase mission theft", "/accept", "/tp 375 64 786", DEPOT, "/abandon");
        target.stock = stock;
        assertTrue(out.contains("The rival depot is empty."), out);
    }
}
