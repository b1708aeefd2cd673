/*
 * Checks the rules and alternative branches of the encounters. Some checks go through the console,
 * reusing the helpers of EncounterJobsTest; others call encounter classes, the reputation API and
 * the saved EventData directly. start places an encounter of a type near a spot, teleports onto it
 * and returns its id and position, and later steps assume the player is still standing there.
 */
package com.gartelio.events;

import static com.gartelio.events.EncounterJobsTest.actors;
import static com.gartelio.events.EncounterJobsTest.at;
import static com.gartelio.events.EncounterJobsTest.placed;
import static com.gartelio.events.EncounterJobsTest.placedId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartelio.npcs.api.NpcApi;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import org.junit.jupiter.api.Test;

/** The rules and branches under jobs E1-E4 and E6: hold waves, overrun, pay/bluff/walk away, supply drop, fire burn-down. */
class EncounterRulesTest {
    static String[] start(String type, String tp) {
        // /abandon first, so no task from an earlier test is active.
        String place = Host.run("/abandon", "/tp " + tp, "/lazarusevents test " + type + " near");
        Host.run("/tp " + at(placed(place)));
        return new String[] {placedId(place), at(placed(place))};
    }

    @Test
    void holdWavesComeAtOneFortyAndEightySecondsHeldAndPauseAway() {
        // Across these calls the wave size grows by five from one wave to the next: 6, 11, 16.
        assertEquals(6, LastDefenseEncounter.waveSize(1, 5));
        assertEquals(11, LastDefenseEncounter.waveSize(2, 25));
        assertEquals(16, LastDefenseEncounter.waveSize(3, 90));
        String[] e = start("lastdefense", "0 64 -2000");
        String out = Host.run("/talk nearest", "/pick 1", "/accept", "/tick 20", "/entities 64");
        assertTrue(out.contains("Here they come!"), out);
        // 20 ticks after accepting, the six infected of the first wave are listed with the tag.
        assertEquals(6, actors(out, "apocalypsenow:(walker|runner)_\\d+", e[0]).size(), out);
        // 20 + 760 = 780 ticks is 39 s held; the player then moves 100 blocks away, and 200 ticks
        // pass without the count advancing or a second wave.
        out = Host.run("/tick 760", "/tp 0 64 -2100", "/tick 200", "/journal");
        assertFalse(out.contains("Another wave"), out);
        assertTrue(out.contains("Hold the barricade: 39/120 s"), out);
        // Back at the site, 20 more ticks reach 40 s and the second wave comes.
        out = Host.run("/tp " + e[1], "/tick 20");
        assertTrue(out.contains("Another wave, from the street!"), out);
    }

    @Test
    void defendersFallOneByOneUntilTheHoldIsOverrun() {
        String[] e = start("lastdefense", "2000 64 -2000");
        Host.run("/talk nearest", "/pick 1", "/accept");
        // Three survivor defenders carry the tag; each kill is reported with the number left.
        List<String> defenders = actors(Host.run("/entities 8"), "apocalypsenow:survivor_\\d", e[0]);
        assertEquals(3, defenders.size());
        assertTrue(Host.run("/kill " + defenders.get(0)).contains(" is down! 2 left at the barricade."));
        assertTrue(Host.run("/kill " + defenders.get(1)).contains(" is down! 1 left at the barricade."));
        String out = Host.run("/kill " + defenders.get(2), "/journal");
        // The third loss fails the task and empties the journal.
        assertTrue(out.contains(" is down!\n") && out.contains("Task \"Hold the line\": failed"), out);
        assertTrue(out.contains("Journal: no encounter task"), out);
    }

    @Test
    void payingTakesThreeCansAndWalkingAwayEndsTheApproach() {
        start("falseradio", "-2000 64 -2000");
        // 40 ticks let the looter walk up; option 1 is paying, which is refused with no cans.
        String out = Host.run("/tick 40", "/pick 1");
        assertTrue(out.contains("Empty your pockets: 3 cans of food.") && out.contains("You don't have 3 cans of food."), out);
        out = Host.run("/give apocalypsenow:canned_food 5", "/talk nearest", "/pick 1");
        // With 5 cans the payment of 3 goes through and leaves 2, so a second payment is refused.
        assertTrue(out.contains("They take the food and wave you off. The cargo stays with them."), out);
        out = Host.run("/talk nearest", "/pick 1");
        assertTrue(out.contains("You don't have 3 cans of food."), out);
        // Option 4 walks away; 200 more ticks bring no new approach.
        out = Host.run("/talk nearest", "/pick 4", "/tick 200");
        assertFalse(out.contains("walks toward you"), out);
    }

    @Test
    void bluffIsACoinFlipAndOfferedOncePerCrewAndAFightAfterItIsStillForTheCargo() {
        boolean worked = false, failed = false;
        // Each try places a new crew 300 blocks further along x, for up to 16 tries, until both a
        // successful and a failed bluff have been seen.
        for (int i = 0; i < 16 && !(worked && failed); i++) {
            String[] e = start("falseradio", (-4000 - 300 * i) + " 64 4000");
            String out = Host.run("/talk nearest", "/pick 2");
            boolean backedOff = out.contains("They exchange looks, grab their gear and back off. The cargo is unguarded.");
            failed |= out.contains("\"Nice try.\" Nobody moves.");
            out = Host.run("/talk nearest");
            // Whatever the bluff's outcome, the next talk still offers paying but no longer the
            // bluff line.
            assertTrue(out.contains("Pay (3 canned food)") && !out.contains("A patrol is right behind me"), out);
            if (backedOff && !worked) {
                // Only the first successful bluff is followed: picking 2 and accepting starts a
                // task whose destination is the encounter's own position.
                out = Host.run("/pick 2", "/accept", "/journal");
                assertTrue(out.contains("Destination: " + e[1]), out);
            }
            worked |= backedOff;
        }
        assertTrue(worked && failed);
    }

    @Test
    void surrenderedLootersNoLongerHoldTheCargo() {
        String[] e = start("falseradio", "4000 64 4000");
        String out = Host.run("/tick 40", "/pick 3", "/accept", "/entities 40");
        // Each looter is reached by teleport and made captive instead of killed.
        for (String looter : actors(out, "apocalypsenow:looter_\\d", e[0])) Host.run("/tp " + Play.at(out, looter), "/captive " + looter);
        out = Host.run("/tick 40");
        assertTrue(out.contains("The looters are gone. The cargo is yours."), out);
    }

    @Test
    void supplyDropAndGateFollowMilitaryStanding() {
        String[] e = start("military", "-2000 64 0");
        ServerPlayer player = Host.player();
        player.m_150109_().m_6211_(); // cans that other tasks paid would meet the first request
        ResourceLocation reason = new ResourceLocation("lazarusevents", "test");
        // Called directly with the encounter id; without reputation the drop is refused.
        assertEquals("\"Drops are for friends of the outpost.\"",
                MilitaryBaseEncounter.requestDrop(player, UUID.fromString(e[0])).getString());
        // +10 with the military unlocks the request, which first asks for 3 canned food.
        NpcApi.adjustReputation(player, "military", 10, reason, null);
        String out = Host.run("/talk nearest", "/pick 3");
        assertTrue(out.contains("Good to see a friendly face.") && out.contains("Bring 3 canned food for the pilots"), out);
        out = Host.run("/give apocalypsenow:canned_food 3", "/talk nearest", "/pick 3");
        assertTrue(out.contains("\"Fire this somewhere open. The crate draws the infected, so be quick.\""), out);
        out = Host.run("/talk nearest");
        // Right after a granted drop, the option is gone from the menu.
        assertTrue(out.contains("Restricted area.") && !out.contains("Request a supply drop"), out);
        NpcApi.adjustReputation(player, "military", 10, reason, null);
        out = Host.run("/talk nearest", "/pick 3");
        // After another +10, the option answers with a 3-day wait.
        assertTrue(out.contains("Try again in 3 day(s)."), out);
        // Four steps of -10 leave reputation 20 below where the test began, and the outpost turns
        // the player away without offering the perimeter task.
        for (int i = 0; i < 4; i++) NpcApi.adjustReputation(player, "military", -10, reason, null);
        out = Host.run("/talk nearest");
        assertTrue(out.contains("Turn around. You're not welcome at this outpost.") && !out.contains("perimeter"), out);
    }

    @Test
    void rescueAbandonedAfterTheBandagesWaitsAndPleadsAgainButNotOnceRescued() {
        start("rescue", "4000 64 -4000");
        String out = Host.run("/talk nearest", "/pick 1", "/accept", "/give apocalypsenow:bandage 2", "/turnin", "/talk nearest");
        // Once bandaged, the survivor has nothing more to say while the task is held.
        assertTrue(out.contains("The bandages hold.") && out.contains("(has nothing to say)"), out);
        // Abandoning at that point puts the survivor back to pleading.
        out = Host.run("/abandon", "/talk nearest");
        assertTrue(out.contains("Please... they got my leg."), out);
        assertTrue(EncounterJobsTest.bandageAndEscort().contains("Task \"A call for help\": completed"));
        out = Host.run("/talk nearest");
        assertFalse(out.contains("Please... they got my leg."), out);
    }

    @Test
    void heliFireBurnsOutAfterADaySmokeAfterTwoAndThenHordesStop() {
        String[] e = start("heli_crash", "-4000 64 -4000");
        ServerLevel level = Host.level();
        // The encounter record is found in the saved EventData by matching its id to the placement
        // id.
        EventData.Encounter crash = EventData.get(level).encounters.stream()
                .filter(c -> c.id.toString().equals(e[0])).findFirst().orElseThrow();
        // FIRE and SMOKE are keys in the record's data; only the first smoke position is checked.
        BlockPos fire = BlockPos.m_122022_(crash.data.m_128454_(HeliCrash.FIRE));
        BlockPos smoke = BlockPos.m_122022_(crash.data.m_128467_(HeliCrash.SMOKE)[0]);
        // Right after placement, the fire position holds Blocks.f_50083_.
        assertTrue(level.m_8055_(fire).m_60713_(Blocks.f_50083_));
        // Advances to 100 ticks before created + FIRE_TICKS by subtracting the current game time
        // from that moment.
        Host.run("/tick " + (crash.created + HeliCrash.FIRE_TICKS - 100 - level.m_46467_()));
        assertTrue(level.m_8055_(fire).m_60713_(Blocks.f_50083_));
        // 200 more ticks cross that moment: the state at the fire position now passes m_60795_,
        // while the smoke block's CampfireBlock.f_51227_ is still true.
        Host.run("/tick 200");
        assertTrue(level.m_8055_(fire).m_60795_());
        assertTrue(level.m_8055_(smoke).m_61143_(CampfireBlock.f_51227_));
        // After another FIRE_TICKS the smoke property reads false, and the horde listed then
        // numbers exactly HORDE_CAP.
        String out = Host.run("/tick " + HeliCrash.FIRE_TICKS, "/entities 64");
        assertFalse(level.m_8055_(smoke).m_61143_(CampfireBlock.f_51227_));
        List<String> horde = actors(out, "minecraft:zombie", e[0] + ", lazarusevents:heli_horde");
        assertEquals(HeliCrash.HORDE_CAP, horde.size(), out);
        for (String zombie : horde) Host.run("/kill " + zombie);
        // With the horde killed and 2500 ticks passed, no tagged zombie returns.
        out = Host.run("/tick 2500", "/entities 64");
        assertEquals(0, actors(out, "minecraft:zombie", e[0]).size(), out);
    }
}
