package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** W1-W4: the server tick's scheduler, discovery and prune, radio lines and the bootstrap, through the console host. */
class SchedulerWorldTest {
    @BeforeAll
    static void config() throws Exception {
        Path config = Files.createDirectories(Host.dir().toPath().resolve("config"));
        // Written as an admin edits a running server's config: only caches, exactly two days apart
        // (a maximum below the minimum collapses to the minimum).
        Files.writeString(config.resolve("lazarusevents-common.toml"), "minimumDays = 2\nmaximumDays = 1\n"
                + "maximumActiveEncounters = 16\nenableGunfire = false\nenableFlare = false\nenableRescue = false\n"
                + "enableMilitary = false\nenableHostileHideouts = false\nenableHeliCrashes = false\n"
                + "enableLastDefense = false\nenableFalseRadio = false\nenableZombieNests = false\n"
                + "enableInfectionZones = false\nenableQuarantines = false\n");
        Files.writeString(config.resolve("lazarusevents-territories.toml"), "[naturalGas]\ndurationSeconds = 10\n");
    }

    static int nextAttempt() {
        Matcher m = Pattern.compile("Next attempt: (\\d+)s").matcher(Host.run("/lazarusevents status"));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    /** Ticks until the pending attempt has run (attempts fall on multiples of 100 ticks). */
    static String untilAttempt() {
        Host.run("/tick 100");
        return Host.run("/tick " + (nextAttempt() * 20 + 100), "/lazarusevents status");
    }

    @Test
    void attemptsRetryAfterAFailureAndThenWaitTheConfiguredDays() {
        // Beside a fresh encounter every spot is too close to it: the attempt fails and retries in a minute.
        Host.run("/tp 100000 64 0", "/lazarusevents test cache near");
        String out = untilAttempt();
        assertTrue(out.contains("last: cache: No valid location ({RECENT=1024})"), out);
        int retry = nextAttempt();
        assertTrue(retry > 50 && retry <= 60, out);
        Host.run("/tp 110000 64 0");
        out = untilAttempt();
        assertTrue(out.contains("last: cache: Placed cache "), out);
        int wait = nextAttempt();
        assertTrue(wait >= 2390 && wait <= 2400, out);
    }

    @Test
    void aPlayerWithin24BlocksDiscoversTheEncounterAndOldRecordsArePruned() {
        Matcher m = Host.placed(Host.run("/tp 120000 64 0", "/lazarusevents test cache near"));
        int x = Integer.parseInt(m.group(3)), z = Integer.parseInt(m.group(5));
        String notice = "[chat] You found signs of a recent cache encounter.";
        String out = Host.run("/tp " + (x + 30) + " 64 " + z, "/tick 100");
        assertFalse(out.contains(notice), out);
        out = Host.run("/tp " + (x + 20) + " 64 " + z, "/tick 100", "/tick 100");
        assertTrue(out.indexOf(notice) >= 0 && out.indexOf(notice) == out.lastIndexOf(notice), out);
        assertTrue(Host.run("/lazarusevents locate " + m.group(2)).contains("cache " + m.group(2)));
        out = Host.run("/tick 168000", "/lazarusevents locate " + m.group(2));
        assertTrue(out.contains("[error] Encounter not found in this dimension."), out);
    }

    @Test
    void radioLinesReachOnlyAPlayerCarryingAWalkieTalkie() {
        String out = Host.run("/tp 130000 64 0", "/lazarusevents test cache near");
        assertTrue(out.contains("Placed cache") && !out.contains("[RADIO]"), out);
        out = Host.run("/give ifreq:walkie_talkie", "/tp 140000 64 0", "/lazarusevents test cache near");
        assertTrue(out.contains("[chat] [RADIO] kssh... Someone is talking about a supply cache left behind | near X "), out);
    }

    @Test
    void bootstrapRegistersConfigsAndItems() {
        for (String item : new String[]{"dog_tags", "gang_patch", "bone_charm", "infected_sample", "experimental_serum"})
            assertTrue(Host.run("/give lazarusevents:" + item).contains("Gave 1 lazarusevents:" + item));
        // The territories file sets a 10 second gas pocket: after 200 ticks the same cave takes a new one.
        String out = Host.run("/fill 149995 -40 -5 150005 -37 5 minecraft:air", "/tp 150000 -40 0",
                "/lazarusevents test natural_gas near", "/lazarusevents test natural_gas near", "/tp 150000 64 0",
                "/tick 200", "/tp 150000 -40 0", "/lazarusevents test natural_gas near");
        assertTrue(out.split("Released natural gas around you", -1).length == 3
                && out.contains("[error] No enclosed air volume available (or a pocket is already here)"), out);
    }
}
