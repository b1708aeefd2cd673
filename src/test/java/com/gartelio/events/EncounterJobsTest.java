/*
 * Plays each encounter after placement through Host.run. A test places an encounter near a chosen
 * spot, teleports to the reported position, talks, picks dialogue options, gives items, ticks time
 * and kills tagged actors, then asserts on the text replies. The helpers parse placement replies,
 * journal destinations and /entities listings, and actors counts only entities tagged for the
 * given encounter. Most tests start with /abandon to drop any task left over from an earlier test.
 */
package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** Jobs E1-E6: the encounters after placement, played from the console as a player would. */
class EncounterJobsTest {
    /** [x, y, z] of "Placed <type> <id> at x, y, z"; the id is in placedId. */
    static int[] placed(String out) {
        Matcher m = Host.placed(out);
        return new int[] {Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5))};
    }

    static String placedId(String out) {
        return Host.placed(out).group(2);
    }

    /**
     * Space-separated, the form /tp and /use take positions in.
     */
    static String at(int[] p) { return p[0] + " " + p[1] + " " + p[2]; }

    /**
     * Reads the destination from a /journal reply, and fails with the journal if none is shown.
     */
    static int[] destination(String journal) {
        Matcher m = Pattern.compile("Destination: (-?\\d+) (-?\\d+) (-?\\d+)").matcher(journal);
        assertTrue(m.find(), journal);
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
    }

    /** UUID prefixes of the listed entities of that type (regex) carrying the encounter's tag. */
    static List<String> actors(String entities, String type, String encounter) {
        List<String> found = new ArrayList<>();
        // (?m)^ anchors each listing line with its two-space indent; the named group p takes the
        // 8-character prefix that /kill accepts.
        Matcher m = Pattern.compile("(?m)^  (" + type + ") (?<p>\\w{8}) .*lazarusevents:" + encounter).matcher(entities);
        while (m.find()) found.add(m.group("p"));
        return found;
    }

    /** Kills the encounter's walkers and runners until the output shows the wanted line. */
    static String killInfected(String encounter, String until) {
        StringBuilder out = new StringBuilder();
        // At most 10 rounds; each round lists the entities again, since new infected can appear
        // after kills.
        for (int round = 0; round < 10 && out.indexOf(until) < 0; round++)
            for (String prefix : actors(Host.run("/entities 64"), "apocalypsenow:(walker|runner)_\\d+", encounter))
                if (out.indexOf(until) < 0) out.append(Host.run("/kill " + prefix));
        return out.toString();
    }

    /** Bandages, then the escort to the journal's safe point, then the report. */
    static String bandageAndEscort() {
        // Picks the first option, accepts, hands over 2 bandages and turns in, then reads the
        // journal for the destination.
        String out = Host.run("/pick 1", "/accept", "/give apocalypsenow:bandage 2", "/turnin", "/journal");
        // Teleports to the destination, waits 40 ticks for the escort to arrive, then turns in
        // again for the report.
        return out + Host.run("/tp " + at(destination(out)), "/tick 40", "/turnin");
    }

    @Test
    void rescueEndsWithThanksAndTheHaven() {
        // A haven base is made 1000 blocks away first, so the rescued survivor has a Haven refuge
        // to head for.
        Host.run("/abandon", "/tp 1000 64 -3000", "/lazarusbase create haven", "/tp 0 64 -3000");
        String place = Host.run("/lazarusevents test rescue near");
        String out = Host.run("/tp " + at(placed(place)), "/talk nearest");
        assertTrue(out.contains("Please... they got my leg."), out);
        out = bandageAndEscort();
        assertTrue(out.contains("The bandages hold. Lead them to the safe point"), out);
        assertTrue(out.contains("Task \"A call for help\": ready"), out);
        assertTrue(out.contains("Task \"A call for help\": completed"), out);
        assertTrue(out.contains("We made it. Thank you... I won't forget this."), out);
        assertTrue(out.contains("will head for the Haven refuge."), out);
    }

    @Test
    void lastDefenseHoldsThroughThreeWaves() {
        Host.run("/abandon", "/tp 0 64 -1000");
        String place = Host.run("/lazarusevents test lastdefense near");
        String out = Host.run("/tp " + at(placed(place)), "/talk nearest");
        assertTrue(out.contains("We can hold this barricade, but not with three guns."), out);
        // 2420 ticks is the 120-second hold (2400 ticks) plus one second.
        out = Host.run("/pick 1", "/accept", "/tick 2420");
        for (String line : List.of("Here they come!", "Another wave, from the street!", "This is the last of them. Hold!",
                "Task \"Hold the line\": completed", "The line held. 3 of the defenders made it."))
            assertTrue(out.contains(line), line + " in " + out);
    }

    @Test
    void falseRadioLooterConfrontsAndTheCargoIsWon() {
        Host.run("/abandon", "/tp 0 64 1000");
        String place = Host.run("/lazarusevents test falseradio near");
        String id = placedId(place);
        String out = Host.run("/tp " + at(placed(place)), "/tick 40");
        assertTrue(out.contains("Someone steps out from behind the tents and walks toward you."), out);
        assertTrue(out.contains("Heard our little distress call, huh?"), out);
        // Option 3 is the fight for the cargo.
        out = Host.run("/pick 3", "/accept");
        assertTrue(out.contains("Task \"Take back the cargo\": active"), out);
        // Only looters tagged with this encounter's id are killed.
        for (String prefix : actors(Host.run("/entities 40"), "apocalypsenow:looter_\\d", id)) Host.run("/kill " + prefix);
        out = Host.run("/tick 40");
        assertTrue(out.contains("The looters are gone. The cargo is yours."), out);
    }

    @Test
    void militaryCheckpointIsStockedStaffedAndSendsThePlayerOut() {
        Host.run("/abandon", "/tp 1000 64 0");
        String place = Host.run("/lazarusevents test military near");
        int[] origin = placed(place);
        String id = placedId(place);
        String out = Host.run("/tp " + at(origin), "/entities 30");
        // Four staff of the military_01, military_02 and medic types carry the tag.
        assertEquals(4, actors(out, "apocalypsenow:military_(01|02|medic)", id).size(), out);
        out = Host.run("/talk nearest");
        assertTrue(out.contains("Restricted area."), out);
        out = Host.run("/pick 1", "/accept", "/journal");
        assertTrue(out.contains("Contact on the perimeter! Infected incoming."), out);
        // The journal destination is compared with militaryPosition at offset 11, 1, 6 for each of
        // the four rotations, to learn which rotation the checkpoint was built with.
        int[] center = destination(out);
        int rotation = -1;
        for (int r = 0; r < 4; r++)
            if (EncounterScenery.militaryPosition(new BlockPos(origin[0], origin[1], origin[2]), r, 11, 1, 6)
                    .equals(new BlockPos(center[0], center[1], center[2]))) rotation = r;
        assertTrue(rotation >= 0, out);
        BlockPos o = new BlockPos(origin[0], origin[1], origin[2]);
        // The three positions in the found rotation hold the containers whose contents are
        // asserted next: bread and carrots, then coal.
        out = Host.run("/use " + EncounterScenery.militaryPosition(o, rotation, 11, 2, 1).m_123344_().replace(",", ""),
                "/use " + EncounterScenery.militaryPosition(o, rotation, 14, 1, 1).m_123344_().replace(",", ""),
                "/use " + EncounterScenery.militaryPosition(o, rotation, 8, 3, 2).m_123344_().replace(",", ""));
        assertTrue(out.contains("[0] 4 minecraft:bread") && out.contains("[2] 6 minecraft:carrot"), out);
        assertTrue(out.contains("[0] 4 minecraft:coal"), out);
        // Kills infected until the perimeter is reported clear; the wave calls along the way are
        // checked in the same output.
        out = killInfected(id, "Perimeter clear.");
        assertTrue(out.contains("More of them on the north fence!") && out.contains("Last push, hold the line!"), out);
        out = Host.run("/tp " + at(origin), "/talk nearest", "/turnin");
        assertTrue(out.contains("\"Good work. The outpost owes you one.\""), out);
    }

    @Test
    void abandonedCheckpointHasArmouredInfectedAndALogBook() {
        Host.run("/abandon", "/tp -1000 64 0");
        String place = Host.run("/lazarusevents test abandoned near");
        int[] origin = placed(place);
        String out = Host.run("/tp " + at(origin), "/entities 30");
        // At least two zombies carry the encounter tag, and one of the listings shows the full
        // armour set.
        assertTrue(actors(out, "minecraft:zombie", placedId(place)).size() >= 2, out);
        assertTrue(out.contains("wearing [1 apocalypsenow:usa_armor_helmet, 1 apocalypsenow:military_bulletprooft_vest_chestplate, "
                + "1 apocalypsenow:usa_armor_leggings]"), out);
        StringBuilder used = new StringBuilder();
        // The rotation isn't known here, so all four candidate spots are used and their outputs
        // joined.
        for (int r = 0; r < 4; r++)
            used.append(Host.run("/use " + EncounterScenery.militaryPosition(new BlockPos(origin[0], origin[1], origin[2]), r, 11, 1, 6)
                    .m_123344_().replace(",", "")));
        // A LOGS entry passes if its fields 0 and 1 appear in a "Read ... by ..." line and its
        // field 3 appears anywhere in the joined output.
        assertTrue(MilitaryCollapse.LOGS.stream().anyMatch(log -> used.indexOf("Read \"" + log[0] + "\" by " + log[1]) >= 0
                && used.indexOf(log[3]) >= 0), used.toString());
    }

    @Test
    void heliCrashHasCratesAHordeAndAPilotToRescue() {
        String place = null, pilot = null, id = null, out = "";
        // A pilot doesn't appear on every crash, so up to 25 crashes are placed 300 blocks apart
        // along x until one has a tagged military_01 or military_02.
        for (int i = 0; i < 25 && pilot == null; i++) {
            place = Host.run("/abandon", "/tp " + (3000 + 300 * i) + " 64 3000", "/lazarusevents test heli_crash near");
            id = placedId(place);
            out = Host.run("/tp " + at(placed(place)), "/entities 16");
            List<String> pilots = actors(out, "apocalypsenow:military_0[12]", id);
            pilot = pilots.isEmpty() ? null : pilots.get(0);
        }
        assertNotNull(pilot, out);
        // The horde members carry both the encounter tag and lazarusevents:heli_horde.
        assertTrue(actors(out, "minecraft:zombie", id + ", lazarusevents:heli_horde").size() >= 3, out);
        int[] c = placed(place);
        StringBuilder crates = new StringBuilder();
        // Four offsets, each the previous one turned by 90 degrees around the crash centre; at
        // least one must hold a crate that opens.
        for (int[] d : new int[][] {{1, -3}, {3, 1}, {-1, 3}, {-3, -1}})
            crates.append(Host.run("/use " + (c[0] + d[0]) + " " + c[1] + " " + (c[2] + d[1])));
        assertTrue(crates.indexOf("Opened ") >= 0, crates.toString());
        out = Host.run("/talk " + pilot);
        assertTrue(out.contains("Mayday... my leg is bad."), out);
        out = bandageAndEscort();
        assertTrue(out.contains("Task \"Rescue the pilot\": completed"), out);
        assertTrue(out.contains("You got me out. Command will hear about this."), out);
        // After the rescue the pilot no longer pleads, so the rescue can't be repeated.
        assertFalse(Host.run("/talk " + pilot).contains("Mayday"), "no second rescue");
    }
}
