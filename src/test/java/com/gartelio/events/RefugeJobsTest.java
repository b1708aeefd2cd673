/*
 * Tests the proof-item drops and turn-ins, prisoner choices, interrogation leads and the Haven
 * refuge's daily request, all through console commands and their output. The refuge is created
 * once at 2000, 2000. Its entity listing is kept so tests can teleport to its contact. Tests that
 * assign a task use the player's task slot, so the daily-request test abandons any leftover task
 * first.
 */
package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** L1-L2, P1-P2 and H1: proof drops and turn-ins, prisoners, the refuge's daily request. */
class RefugeJobsTest {
    /**
     * The entity listing around the refuge, taken once after setup; Play.at picks the contact's
     * position out of it.
     */
    static String haven;

    @BeforeAll
    static void refuge() {
        Host.run("/tp 2000 64 2000", "/lazarusbase create haven", "/tick 200");
        // Captured after 200 ticks, so the base's NPCs are already in the listing.
        haven = Host.run("/entities 30");
    }

    @Test
    void proofAndNotesDropFromDesertersLootersAndCultists() {
        StringBuilder summon = new StringBuilder();
        for (String type : new String[] {"soldiers", "looter_3", "cannibal"})
            for (int i = 0; i < 40; i++) summon.append("/summon apocalypsenow:").append(type).append(" -3000 64 -3000\n");
        // The teleport and summon lines are split back into one array so they all go through a
        // single run call.
        Host.run(("/tp -3000 64 -3000\n" + summon).split("\n"));
        // A 2-block entity listing right after the kills shows the drops lying where the mobs
        // died.
        String out = Host.run("/kill apocalypsenow:soldiers", "/kill apocalypsenow:looter_3", "/kill apocalypsenow:cannibal", "/entities 2");
        // Resets the gang bounty that killing the looters raised, so later tests in the class are
        // not affected.
        Host.run("/lazarusevents bounty gang 0"); // the looters' gang would want the player for the rest of the class
        for (String drop : new String[] {"lazarusevents:dog_tags", "lazarusevents:gang_patch", "lazarusevents:bone_charm", "minecraft:written_book"})
            assertTrue(out.contains(drop), drop + " in:\n" + out);
    }

    @Test
    void proofTurnInsPayTheMilitaryWardensAndHaven() {
        String out = Host.run("/tp -2000 64 -2000", "/lazarusbase create wardens", "/tick 200", "/entities 30");
        // The search key ends with "]" so it matches only the guard entry of the wardens base
        // listing.
        out = Host.run("/give lazarusevents:gang_patch 3", "/tp " + Play.at(out, "base_guard]"), "/talk nearest", "/pick 1");
        assertTrue(out.contains("[1] Report gang activity (3)") && out.contains("\"Gang colours. Every patch"), out);
        out = Host.run("/give lazarusevents:bone_charm 2", "/tp " + Play.at(haven, "base_contact"), "/talk nearest", "/pick 1");
        assertTrue(out.contains("[1] We dealt with the Hollow (2)") && out.contains("\"The Hollow... Our people sleep easier"), out);
        // The dog tags go to a freshly summoned military NPC rather than a base contact. The
        // second talk afterwards checks that the tags were taken.
        out = Host.run("/tp 3000 64 3000", "/summon apocalypsenow:military_01 3001 64 3000", "/give lazarusevents:dog_tags 3", "/talk nearest",
                "/pick 1", "/talk nearest");
        assertTrue(out.contains("[1] Turn in dog tags (3)") && out.contains("\"Those are our people's tags."), out);
        assertTrue(out.contains("(has nothing to say)"), "the tags were taken: " + out);
    }

    @Test
    void prisonerIsOfferedInterrogationAndTheRefuge() {
        String out = Host.run("/tp 2030 64 2000", "/summon apocalypsenow:looter_1 2031 64 2000", "/captive nearest");
        assertTrue(out.contains("(surrenders; /choose one)") && out.contains("  [interrogate]") && out.contains("  [refuge]"), out);
    }

    @Test
    void interrogationPlacesAHideoutAndOffersTheLead() {
        String out = Host.run("/tp -1000 64 1000", "/summon apocalypsenow:soldiers -999 64 1000", "/captive nearest", "/choose interrogate",
                "/lazarusevents status", "/journal");
        assertTrue(out.contains("\"Alright, alright! the rest of my unit hole up "), out);
        assertTrue(out.contains("Task offered: Find the hideout") && out.contains("Progress: Reach the place at"), out);
    }

    @Test
    void dailyRefugeRequestIsOfferedCompletedAndRenewed() {
        // Maps each daily request title the contact may offer to the give commands that meet it.
        // The test supplies whichever request is drawn.
        Map<String, String[]> gifts = Map.of("Food for the refuge", new String[] {"/give apocalypsenow:canned_food 4"},
                "Water for the refuge", new String[] {"/give apocalypsenow:canned_water 3"},
                "Medicine for the infirmary", new String[] {"/give apocalypsenow:bandage 2", "/give apocalypsenow:medicalkit 1"},
                "Cloth for bedding", new String[] {"/give apocalypsenow:cloth 6"});
        // /abandon first drops any task that earlier tests left in the player's slot, so the
        // contact's offer can be accepted.
        String out = Host.run("/abandon", "/tp " + Play.at(haven, "base_contact"), "/talk nearest", "/pick 1", "/accept");
        // The title is the text between "Task offered: " and the first " - ", trimmed.
        String title = Bases.find(out, "Task offered: ([^-]+) - ").trim();
        Host.run(gifts.get(title));
        out = Host.run("/turnin", "/talk nearest", "/pick 1");
        assertTrue(out.contains("\"This will keep us going. Come back tomorrow.\""), out);
        assertTrue(out.contains("\"That's everything we needed today. Thank you.\""), out);
        // 24000 ticks is one full Minecraft day, after which a new request must be offered;
        // /abandon frees the slot again afterwards.
        out = Host.run("/tick 24000", "/talk nearest", "/pick 1", "/abandon");
        assertTrue(out.contains("Task offered: "), out);
    }
}
