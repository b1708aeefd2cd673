/*
 * Sets up one Haven refuge at 600, 600 and checks that prisoners and rescued survivors sent there
 * become its guests, using the printed output of console commands. rescue plays a full rescue
 * encounter through to the hand-off. captive takes a looter prisoner next to the refuge. Every
 * test in the class shares this one refuge, so guests placed by earlier tests keep their slots in
 * later ones.
 */
package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** P3, H2 and H3: people sent to the Haven refuge become its guests (four guest slots). */
class RefugeGuestsTest {
    @BeforeAll
    static void refuge() {
        // Runs only once for the class: the refuge is created at 600, 64, 600 and 200 ticks pass
        // before any test teleports back there.
        Host.run("/tp 600 64 600", "/lazarusbase create haven", "/tick 200");
    }

    /** Plays a rescue at x 64 z through to the hand-off; returns the survivor's name and what the hand-off printed. */
    static String[] rescue(int x, int z) {
        Host.run("/tp " + x + " 64 " + z, "/lazarusevents test rescue near");
        String out = Host.run("/entities 60");
        // The capture group takes the quoted name that follows a survivor entity id and one more
        // token in the entity listing.
        String name = Bases.find(out, "apocalypsenow:survivor_\\d \\S+ \"([^\"]+)\"");
        // Every listed walker is killed before the player is teleported to the survivor and runs
        // the talk, pick, accept, bandage and turn-in steps.
        for (String walker : Play.ids(out, "apocalypsenow:walker_")) Host.run("/kill " + walker);
        Host.run("/tp " + Play.at(out, "apocalypsenow:survivor_"), "/talk nearest", "/pick 1", "/accept",
                "/give apocalypsenow:bandage 2", "/turnin");
        // The journal's "Destination:" line gives the coordinates to teleport to, and the second
        // turn-in there is the hand-off that the completion message confirms.
        out = Host.run("/tp " + Bases.find(Host.run("/journal"), "Destination: (.+)"), "/tick 40", "/turnin");
        assertTrue(out.contains("Task \"A call for help\": completed"), out);
        return new String[] {name, out};
    }

    /** Takes a looter prisoner near the refuge and returns the choices shown. */
    static String captive() {
        return Host.run("/tp 630 64 600", "/summon apocalypsenow:looter_4 631 64 600", "/captive nearest");
    }

    @Test
    void prisonerSentToTheRefugeBecomesAGuest() {
        String out = captive();
        assertTrue(out.contains("[refuge]"), out);
        // The 200 ticks give the prisoner time to reach the refuge before the player returns and
        // lists both the nearby entities and the base's roles.
        out = Host.run("/choose refuge", "/tick 200", "/tp 600 64 600", "/entities 30", "/lazarusbase roles");
        assertTrue(out.contains("They lay down their colours and head for the Haven refuge to start over."), out);
        assertTrue(out.contains("lazarusevents:base_guest"), out);
        out = Host.run("/tp 584 64 584", "/talk " + Bases.slot(out, "guest_a"));
        assertTrue(out.contains("You got me out of there, Admin."), out);
    }

    @Test
    void leaderCountsThePeopleBroughtOutAlive() {
        rescue(-600, 0);
        Host.run("/tp 600 64 600");
        String out = Host.run("/tp " + Play.at(Host.run("/entities 30"), "base_contact"), "/talk nearest");
        // The regex accepts any count from 1 up and either noun, because rescues made in other
        // tests of this class can raise the number.
        assertTrue(out.matches("(?s).*You've brought [1-9]\\d* (person|people) out alive\\. The refuge won't forget it\\..*"), out);
    }

    @Test
    void rescuedSurvivorLeavesBecomesAGuestAndFreesTheSlotOnDeath() {
        String[] rescued = rescue(0, -600);
        String name = rescued[0], out = rescued[1];
        assertTrue(out.contains(name + " will head for the Haven refuge."), out);
        // 220 ticks after the hand-off, the survivor's quoted name must be missing from a 60-block
        // entity listing.
        assertTrue(Host.run("/tick 220", "/entities 60").contains("\"" + name + "\"") == false, "left for the refuge");
        out = Host.run("/tp 600 64 600", "/tick 200", "/entities 30");
        String guest = Play.ids(out, "\"" + name + "\" haven/survivor").get(0);
        // Sends captives to the refuge until the choice is no longer offered, with at most four
        // tries. Slots taken by earlier tests make the loop stop sooner.
        for (int i = 0; i < 4 && captive().contains("[refuge]"); i++) Host.run("/choose refuge");
        assertFalse(captive().contains("[refuge]"), "all four guest slots taken");
        // Killing the rescued guest must reopen exactly one slot, so the next captive is offered
        // the refuge again.
        Host.run("/kill " + guest);
        assertTrue(captive().contains("[refuge]"), "the dead guest's slot is free again");
    }
}
