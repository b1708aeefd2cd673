/*
 * Drives the hideout and nest encounters end to end through console commands on the shared Host
 * server. Each test builds and works at its own distant coordinates, so encounters left by one
 * test do not reach the next in the same world. Each test spawns an encounter with "/lazarusevents
 * test ... near", reads its id and block position back from the "Placed" line, then ticks, kills
 * or breaks blocks and searches the printed text for the expected messages. The static helpers are
 * reused by HideoutRulesTest, which also shows why a tick must pass before any occupant dies.
 */
package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import org.junit.jupiter.api.Test;

/** E7 and E8: hideouts, their clearance, the Hollow captive, kits, the zombie nest and its infested zone. */
class HideoutJobsTest {
    /** The encounter id from a "Placed <type> <id> at ..." line. */
    static String placed(String out, String type) {
        // Host.placed fails the test with the whole output when no "Placed" line exists, and the
        // type check then catches an encounter of the wrong kind.
        Matcher m = Host.placed(out);
        assertEquals(type, m.group(1), out);
        return m.group(2);
    }

    /** The block position "x y z" from a "Placed ... at x, y, z" line. */
    static String at(String out) {
        Matcher m = Host.placed(out);
        // Groups 3 to 5 are signed integers joined by spaces, so the result can follow "/tp " or
        // "/use " as it stands.
        return m.group(3) + " " + m.group(4) + " " + m.group(5);
    }

    /** Kills, by uuid prefix, every hostile occupant (not the captive) tagged with the encounter. */
    static String killOccupants(String id) {
        List<String> kills = new ArrayList<>();
        // Each matching line is trimmed and its second space-separated token is taken as the uuid
        // prefix. Lines naming "captive" are skipped so the hostage stays alive to be freed.
        for (String line : Host.run("/entities 48").split("\n"))
            if (line.contains("lazarusevents:" + id) && !line.contains("captive")) kills.add("/kill " + line.trim().split(" ")[1]);
        // Without at least one tagged occupant, a later clearance check would pass or fail for the
        // wrong reason.
        assertFalse(kills.isEmpty());
        // All kills run in one Host.run call, so callers can search the combined output for the
        // occupants' entity type.
        return Host.run(kills.toArray(String[]::new));
    }

    /** A closed stone box with a 9x9 floor at y 64 around (x, z) and a doorway on its east side. */
    static void building(int x, int z) {
        // Example: building(20000, 0) fills stone over x 19995..20005, y 64..68, z -5..5. It then
        // hollows x 19996..20004, y 64..67, which leaves a one-block roof at y 68. Last it cuts a
        // two-high doorway at x 20005, z 0. The hollowing must follow the first fill or the box
        // would be solid.
        Host.run("/fill " + (x - 5) + " 64 " + (z - 5) + " " + (x + 5) + " 68 " + (z + 5) + " minecraft:stone",
                "/fill " + (x - 4) + " 64 " + (z - 4) + " " + (x + 4) + " 67 " + (z + 4) + " minecraft:air",
                "/fill " + (x + 5) + " 64 " + z + " " + (x + 5) + " 65 " + z + " minecraft:air", "/tp " + x + " 64 " + z);
    }

    @Test
    void deserterCampClearedPaysTheMilitary() {
        Host.run("/tp 0 64 10000");
        String out = Host.run("/lazarusevents test deserter_camp near"), id = placed(out, "deserter_camp");
        // These first 100 ticks let the encounter see its occupants alive; killing them earlier
        // pays no clearance.
        Host.run("/tp " + at(out), "/tick 100");
        assertTrue(killOccupants(id).contains("apocalypsenow:soldiers"));
        assertTrue(Host.run("/tick 100").contains("Deserter camp cleared. The military will hear of it."));
    }

    @Test
    void gangHideoutStashHoldsThePatchAndIsCleared() {
        Host.run("/tp 10000 64 10000");
        String out = Host.run("/lazarusevents test gang_hideout near");
        String id = placed(out, "gang_hideout");
        // Using the placed position opens the stash barrel, and its printed contents must include
        // the gang patch.
        String stash = Host.run("/use " + at(out));
        assertTrue(stash.contains("Opened minecraft:barrel") && stash.contains("lazarusevents:gang_patch"), stash);
        Host.run("/tp " + at(out));
        assertTrue(Host.run("/entities 48").contains("apocalypsenow:looter_"));
        Host.run("/tick 100");
        killOccupants(id);
        assertTrue(Host.run("/tick 100").contains("Gang hideout cleared. The Wardens will hear of it."));
    }

    @Test
    void buildingHideoutHoldsLootersAndTheTurfSign() {
        // The enclosed room has to exist before placement, and building also leaves the player
        // standing at its centre, where the hideout is looked for.
        building(20000, 0);
        String id = placed(Host.run("/lazarusevents test gang_building_hideout near"), "gang_building_hideout");
        String out = Host.run("/entities 12");
        assertTrue(out.contains("apocalypsenow:looter_") && out.contains("lazarusevents:" + id), out);
        assertTrue(Host.run("/use 20000 64 0").contains("minecraft:oak_sign"));
    }

    @Test
    void hollowDenCaptiveIsFreedToTheHaven() {
        // The Haven base gives the freed captive a refuge to head for.
        Host.run("/tp -24000 64 0", "/lazarusbase create haven"); // unless the world founded it already
        building(-20000, 0);
        String id = placed(Host.run("/lazarusevents test hollow_den near"), "hollow_den");
        assertTrue(Host.run("/entities 12").contains("lazarusevents:captive"));
        Host.run("/tick 100");
        // killOccupants skips the captive's line, so only the cannibals die here.
        assertTrue(killOccupants(id).contains("apocalypsenow:cannibal"));
        String out = Host.run("/tick 100");
        assertTrue(out.contains("Hollow den cleared. The Haven will hear of it.")
                && out.contains("\"You came for me... I thought the Hollow would keep me forever.\"")
                && out.contains("will head for the Haven refuge."), out);
        // After 240 more ticks no survivor may remain within 12 blocks, which shows the freed
        // captive has walked off.
        Host.run("/tick 240");
        assertFalse(Host.run("/entities 12").contains("apocalypsenow:survivor_"));
    }

    @Test
    void smugglerDenInASewerIsPlacedAndCleared() throws Exception {
        // With a street level of 64, the position at y 55 reads as SEWER territory, as the next
        // assertion checks.
        Files.writeString(Host.dir().toPath().resolve("cityworld-layout.json"), "{\"streetLevel\": 64}");
        // Carves a 41-long, 3-high tunnel at y 55..57 and puts the player in it.
        Host.run("/fill 29980 55 -1 30020 57 1 minecraft:air", "/tp 30000 55 0");
        assertTrue(Host.run("/lazarusevents where").contains("Territory: SEWER"));
        String id = placed(Host.run("/lazarusevents test smuggler_den near"), "smuggler_den");
        Host.run("/tick 100");
        killOccupants(id);
        // A cleared smuggler den reports the same message and faction as a gang hideout.
        assertTrue(Host.run("/tick 100").contains("Gang hideout cleared. The Wardens will hear of it."));
    }

    @Test
    void zombieNestSpawnsWarnsDropsSamplesAndPaysWhenDestroyed() {
        // Builds a 14-long, 2-high stone corridor along z 0, giving the nest a walled room around
        // the player.
        Host.run("/fill 39999 64 -1 40014 66 1 minecraft:stone", "/fill 40000 64 0 40013 65 0 minecraft:air", "/tp 40006 64 0");
        placed(Host.run("/lazarusevents test zombie_nest near"), "zombie_nest");
        // Standing at z 40, south of the corridor, puts the player at the edge of the infested
        // zone.
        Host.run("/tp 40006 64 40 180 0");
        assertTrue(Host.run("/tick 100").contains("You are entering an infested area. The nest is somewhere north."));
        String mobs = Host.run("/entities 80");
        assertTrue(mobs.contains("lazarusevents:infested"), mobs);
        // an unlooted barrel in the zone gets one bonus item from the small airdrop table
        Host.run("/tp 40006 64 4 180 0", "/lazarusevents kit storage");
        assertTrue(Host.run("/use 40005 64 2").matches("(?s).*apocalypsenow:(canned_food|canned_water|bandage|cloth).*"));
        List<String> breaks = new ArrayList<>();
        // Breaks the whole floor row of the corridor, so the pustule is hit wherever the nest put
        // it.
        for (int x = 40000; x <= 40013; x++) breaks.add("/break " + x + " 64 0");
        assertTrue(Host.run(breaks.toArray(String[]::new)).contains("Broke minecraft:nether_wart_block"));
        assertTrue(Host.run("/entities 16").contains("lazarusevents:infected_sample"));
        assertTrue(Host.run("/tick 100").contains("The nest is dead. The Military and the Haven will hear of it."));
    }
}
