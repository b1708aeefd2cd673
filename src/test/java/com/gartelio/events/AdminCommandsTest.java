/*
 * Drives the admin command through Host.run, which takes a sequence of console lines and returns
 * their combined output, and asserts on that text. Several tests also read files that the commands
 * write, or that the test writes beside the world. Placement replies are parsed with Host.placed,
 * whose groups 1 to 5 hold the type, the encounter id and the x, y, z. Each test teleports to its
 * own area so that its encounters stay apart from the others'.
 */
package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** A1-A7: the /lazarusevents admin commands typed into the console host. */
class AdminCommandsTest {
    /**
     * Pulls the count out of the "active: N;" part of a status reply, and fails with the whole
     * reply if that part is missing.
     */
    static int active(String out) {
        Matcher m = Pattern.compile("active: (\\d+);").matcher(out);
        assertTrue(m.find(), out);
        return Integer.parseInt(m.group(1));
    }

    @Test
    void statusCountsTheActiveEncountersAndShowsTheLastResult() {
        // Counted after a teleport but before any placement, so the next assertion measures only
        // the one cache added below.
        int before = active(Host.run("/tp -3000 64 0", "/lazarusevents status"));
        String out = Host.run("/lazarusevents test cache near", "/lazarusevents status");
        assertEquals(before + 1, active(out), out);
        assertTrue(out.contains("; last: test cache: Placed cache "), out);
    }

    @Test
    void testPlacesEveryOpenGroundTypeNearAndNatural() {
        String[] types = {"cache", "gunfire", "flare", "military", "rescue", "lastdefense", "falseradio",
                "abandoned", "deserter_camp", "gang_hideout"};
        for (int i = 0; i < types.length; i++) {
            // Each type gets its own spot, x = 1000, 2000 ... 10000, so earlier placements don't
            // crowd the later ones.
            String near = Host.run("/tp " + (i + 1) * 1000 + " 64 0", "/lazarusevents test " + types[i] + " near");
            assertEquals(types[i], Host.placed(near).group(1), near);
            // The two extra numbers after the position make this run differ from the near run; the
            // natural placement must still land 39 to 79 blocks horizontally from the player.
            String natural = Host.run("/tp " + (i + 1) * 1000 + " 64 600 0 0", "/lazarusevents test " + types[i] + " natural");
            Matcher m = Host.placed(natural);
            // Measures horizontal distance only; for i = 0 a cache at 1050, y, 600 gives hypot(50,
            // 0) = 50, which is inside the range.
            double d = Math.hypot(Integer.parseInt(m.group(3)) - (i + 1) * 1000, Integer.parseInt(m.group(5)) - 600);
            assertTrue(d >= 39 && d <= 79, natural);
        }
    }

    @Test
    void testRefusesUnknownTypesAndCountsRejectedSpots() {
        assertTrue(Host.run("/lazarusevents test bogus near").contains("[error] Unknown type: bogus"));
        // Two placements at the same spot, then one 36 blocks higher; the test asserts only that
        // both rejection summaries appear in the combined output, not which command produced each.
        String out = Host.run("/tp -6000 64 0", "/lazarusevents test cache near", "/lazarusevents test gunfire near",
                "/tp -6000 100 0", "/lazarusevents test flare near");
        assertTrue(out.contains("[error] No valid location ({RECENT=1024})"), out);
        assertTrue(out.contains("[error] No valid location ({HEIGHT=1024})"), out);
        // Every other type is routed to its own placement (on bare flat ground they refuse with their own reason).
        Map<String, String> routed = Map.ofEntries(
                Map.entry("gang_building_hideout", "Stand inside a building"), Map.entry("hollow_den", "Stand inside a building"),
                Map.entry("zombie_nest", "Stand inside a building"), Map.entry("infection_zone", "Stand inside a building"),
                Map.entry("military_quarantine", "Stand inside a building"), Map.entry("smuggler_den", "Stand in a sewer"),
                Map.entry("heli_crash", "Placed heli_crash"), Map.entry("metro_gas", "No loaded metro tunnel"),
                Map.entry("metro_shelter", "Stand inside the metro"), Map.entry("lost_miners", "CityWorld mine gallery"),
                Map.entry("natural_gas", "No enclosed air volume"));
        routed.forEach((type, answer) -> {
            // hashCode() % 5000 keeps the sign of the hash, so z lands between -4999 and 4999 and
            // can be negative.
            String reply = Host.run("/tp -9000 64 " + type.hashCode() % 5000, "/lazarusevents test " + type + " near");
            assertTrue(reply.contains(answer), reply);
        });
    }

    @Test
    void whereReadsTheCityWorldLayoutWhenThereIsOne() throws Exception {
        // No layout file exists yet, so where reports a plain world.
        String out = Host.run("/tp -32000 41 5", "/lazarusevents where");
        assertTrue(out.contains("Lot: none | not a CityWorld world") && out.contains("Metro: none"), out);
        // The layout key -2000,0 is the chunk that holds -32000, 5 (-32000 / 16 = -2000), so the
        // player stands in that lot without moving.
        Files.writeString(Host.dir().toPath().resolve("cityworld-layout.json"), "{\"streetLevel\": 64,"
                + "\"lots\": {\"-2000,0\": \"SubwayStationLot\"}, \"subways\": {\"-2000,0\": {\"eastWest\": 40, \"station\": true}}}");
        out = Host.run("/lazarusevents where");
        assertTrue(out.contains("Territory: METRO_STATION"), out);
        // Depth is street Y minus the player's Y: 64 - 41 = 23.
        assertTrue(out.contains("Lot: SubwayStationLot | street Y 64, depth 23"), out);
        assertTrue(out.contains("Metro: station, E-W floor Y 40 (you are inside)"), out);
        // -31992, 8 is the middle of chunk -2000, 0: -2000 * 16 + 8 and 0 * 16 + 8.
        assertTrue(out.contains("Nearest station: -31992, 8 ("), out);
    }

    @Test
    void scanWritesAReadablePlan() throws Exception {
        String out = Host.run("/tp -12000 64 0", "/lazarusevents scan");
        Matcher m = Pattern.compile("Scan saved: (.+)").matcher(out);
        assertTrue(m.find(), out);
        // The reply carries the saved path; the plan is read back from disk to check its header,
        // and that it maps a symbol to grass and contains a P.
        String plan = Files.readString(Path.of(m.group(1).trim()));
        assertTrue(plan.startsWith("Gartelio scan at -12000, 64, 0 | territory SURFACE | lot none"), plan);
        assertTrue(plan.contains("= minecraft:grass_block") && plan.contains("P"), plan);
    }

    @Test
    void kitPlacesAgainstTheWallInTheGroupStyle() {
        assertTrue(Host.run("/lazarusevents kit nosuch").contains("[error] Unknown kit: nosuch"));
        // Standing at z 0 with nothing in front, the kit has no wall to attach to.
        String out = Host.run("/tp -15000 64 0 0 0", "/lazarusevents kit workshop");
        assertTrue(out.contains("[error] Look at a wall within 5 blocks."), out);
        // A stone wall at z 4 spans x -15006..-14994 and Y 64..68; the kit lands one block in
        // front of it at z 3, which the two /use lines check.
        out = Host.run("/fill -15006 64 4 -14994 68 4 minecraft:stone", "/lazarusevents kit workshop gang",
                "/use -15000 64 3", "/use -15000 65 3");
        assertTrue(out.contains("Kit workshop in gang style: 2 blocks [workshop]"), out);
        assertTrue(out.contains("Used minecraft:black_concrete at -15000, 64, 3"), out);
        assertTrue(out.contains("Used minecraft:lantern at -15000, 65, 3"), out);
    }

    @Test
    void locateFindsAnEncounterByIdPrefix() {
        Matcher m = Host.placed(Host.run("/tp -18000 64 0", "/lazarusevents test gunfire near"));
        // Only the first 8 characters of the id are given, so locate must match on the prefix.
        String out = Host.run("/lazarusevents locate " + m.group(2).substring(0, 8));
        assertTrue(out.contains("gunfire " + m.group(2) + " at " + m.group(3) + ", " + m.group(4) + ", " + m.group(5)), out);
        // A prefix that matches nothing gives the not-found error rather than an empty answer.
        assertTrue(Host.run("/lazarusevents locate zzz").contains("[error] Encounter not found in this dimension."));
    }

    @Test
    void cancelDropsTheRecordAndActorsButKeepsTheBlocks() {
        Matcher m = Host.placed(Host.run("/tp -21000 64 0", "/lazarusevents test cache near"));
        String id = m.group(2);
        // The encounter's actors carry the lazarusevents:<id> tag, which is what the later absence
        // check looks for.
        assertTrue(Host.run("/entities 60").contains("tags [lazarusevents:" + id + "]"));
        // After the cancel, one output holds the entity list, the barrel at the placement spot and
        // a second locate by the full id.
        String out = Host.run("/lazarusevents cancel " + id.substring(0, 8), "/entities 60",
                "/use " + m.group(3) + " " + m.group(4) + " " + m.group(5), "/lazarusevents locate " + id);
        assertTrue(out.contains("Cancelled " + id + ". Event actors removed; loot and blocks remain in the world."), out);
        assertFalse(out.contains("tags [lazarusevents:" + id + "]"), out);
        // (?s) lets .* cross lines, so the opened barrel and one of its loot items can sit on
        // different lines.
        assertTrue(out.matches("(?s).*Opened minecraft:barrel at .*apocalypsenow:(canned_food|canned_water|bandage|cloth).*"), out);
        assertTrue(out.contains("[error] Encounter not found in this dimension."), out);
    }
}
