/*
 * Checks the event scheduler's rules on the shared test host: how military and hideout weights
 * change with the world day, which event types randomType can return for a given day and time, the
 * range of nextDelay, cache loot growing with the day, EventData persistence and pruning, and
 * radio range. Private static GartelioEvents methods are reached through method. The world clock
 * is moved with at, and every test uses the same Host level. Each test therefore sets the day and
 * the player position it depends on before it asserts anything.
 */
package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Rules the scheduler and the admin commands rest on: weights by day, delays, tier, records and radio range. */
class EventRulesTest {
    /**
     * Finds a declared method, which may be private, and makes it callable. Callers invoke it with
     * a null receiver, so only static methods work here.
     */
    static Method method(String name, Class<?>... types) throws Exception {
        Method m = GartelioEvents.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    /** Sets the world day and the time within it through the host's /time command. */
    static ServerLevel at(long day, long time) throws Exception {
        ServerLevel level = Host.level();
        // /time add is relative, so the current day time is subtracted from the target tick
        // day*24000+time. Example: day 40 at time 1000 with the clock at 5000 adds
        // 960000+1000-5000 = 956000.
        Host.run("/time add " + (day * 24000 + time - level.m_46468_()));
        return level;
    }

    /**
     * Draws randomType 6000 times and keeps the distinct names in sorted order. With that many
     * draws the set can be compared with the full list of types the day allows.
     */
    static Set<String> types(long day, long time) throws Exception {
        ServerLevel level = at(day, time);
        Method random = method("randomType", ServerLevel.class, ServerPlayer.class);
        Set<String> seen = new TreeSet<>();
        for (int i = 0; i < 6000; i++) seen.add((String) random.invoke(null, level, Host.player()));
        return seen;
    }

    @Test
    void weightsFollowTheWorldDay() throws Exception {
        // The three trailing arguments are threshold days. The pair is zero before the first
        // threshold, and at each later threshold the first weight falls while the second rises.
        assertArrayEquals(new double[]{0, 0}, MilitaryCollapse.weights(9, 10, 21, 36));
        assertArrayEquals(new double[]{1, 0}, MilitaryCollapse.weights(10, 10, 21, 36));
        assertArrayEquals(new double[]{0.5, 1}, MilitaryCollapse.weights(21, 10, 21, 36));
        assertArrayEquals(new double[]{0.15, 1.5}, MilitaryCollapse.weights(36, 10, 21, 36));
        assertArrayEquals(new double[]{1, 0}, GartelioEvents.militaryWeights(20));
        assertArrayEquals(new double[]{0, 0, 0}, HostileHideouts.weights(5, 21, 36));
        assertArrayEquals(new double[]{0, 2, 2}, HostileHideouts.weights(6, 21, 36));
        assertArrayEquals(new double[]{1, 2, 2}, HostileHideouts.weights(35, 21, 36));
        assertArrayEquals(new double[]{1.5, 2, 2}, HostileHideouts.weights(36, 21, 36));
        // randomType takes the player, so the origin is fixed first and every sample is drawn for
        // the same position.
        Host.run("/tp 0 64 0");
        assertEquals(Set.of("cache", "flare", "gunfire", "rescue"), types(0, 1000));
        Set<String> late = Set.of("cache", "gunfire", "flare", "rescue", "lastdefense", "falseradio", "military",
                "abandoned", "deserter_camp", "gang_hideout", "gang_building_hideout", "smuggler_den", "zombie_nest",
                "infection_zone", "military_quarantine", "heli_crash");
        assertEquals(late, types(40, 1000));
        // Time 14000 is night in the 24000-tick day. The night set is the day-40 set plus
        // hollow_den, so night adds that type without taking any away.
        Set<String> night = new TreeSet<>(late);
        night.add("hollow_den");
        assertEquals(night, types(40, 14000));
    }

    @Test
    void nextDelayLiesBetweenTheConfiguredDays() throws Exception {
        Host.dir();
        Method next = method("nextDelay");
        long low = Long.MAX_VALUE, high = 0;
        for (int i = 0; i < 2000; i++) {
            long delay = (long) next.invoke(null);
            low = Math.min(low, delay);
            high = Math.max(high, delay);
        }
        // The bounds place the delay between one and two days in ticks (24000 to 48000). Across
        // 2000 draws the extremes must each come within 2000 ticks of an end, so a narrower range
        // fails.
        assertTrue(low >= 24000 && low < 26000 && high <= 48000 && high > 46000, low + ".." + high);
    }

    @Test
    void tierGrowsEveryTenDaysUpToFive() throws Exception {
        // Tier 1 small airdrops roll one or two stacks; tier 5 three or four; a tier 6 table does not exist.
        at(0, 1000);
        // Groups 3 to 5 of the placement report are the container's x, y and z, which /use opens.
        // The two caches are placed 10000 blocks apart in unexplored terrain.
        Matcher m = Host.placed(Host.run("/tp -50000 64 0", "/lazarusevents test cache near"));
        String early = Host.run("/use " + m.group(3) + " " + m.group(4) + " " + m.group(5));
        // Day 50 lies beyond five ten-day steps, so the late cache must come from the highest
        // tier.
        at(50, 1000);
        m = Host.placed(Host.run("/tp -60000 64 0", "/lazarusevents test cache near"));
        String late = Host.run("/use " + m.group(3) + " " + m.group(4) + " " + m.group(5));
        // Each stack line in the /use output begins with a newline, two spaces and a bracket, so
        // the split length is the stack count plus one. A length of at most 3 means at most two
        // stacks, and at least 4 means at least three.
        assertTrue(early.split("\n  \\[").length <= 3, early);
        assertTrue(late.split("\n  \\[").length >= 4, late);
    }

    @Test
    void eventDataSurvivesSaveAndLoad() throws Exception {
        EventData data = new EventData();
        data.nextAttempt = 48100;
        data.result("cache: Placed");
        data.sites.add("metro:1,2");
        UUID id = UUID.randomUUID();
        // add returns the new encounter, so its data tag can be filled inline. This gives one
        // record with custom NBT and one without.
        data.add(id, "zombie_nest", new BlockPos(10, -5, -300), 1234).data.m_128379_("Persistent", true);
        data.add(UUID.randomUUID(), "cache", new BlockPos(-7, 64, 9), 99).discovered = true;
        Method load = EventData.class.getDeclaredMethod("load", CompoundTag.class);
        load.setAccessible(true);
        // m_7176_ writes the data into a fresh tag and the private static load reads it back, as a
        // save and reload would.
        EventData copy = (EventData) load.invoke(null, data.m_7176_(new CompoundTag()));
        assertEquals(48100, copy.nextAttempt);
        assertEquals("cache: Placed", copy.lastResult);
        assertEquals(Set.of("metro:1,2"), copy.sites);
        assertEquals(2, copy.encounters.size());
        // Encounters keep their insertion order through the round trip, so index 0 is the nest.
        EventData.Encounter nest = copy.encounters.get(0), cache = copy.encounters.get(1);
        assertEquals(id, nest.id);
        assertEquals("zombie_nest", nest.type);
        assertEquals(new BlockPos(10, -5, -300), nest.pos);
        assertEquals(1234, nest.created);
        assertTrue(nest.data.m_128471_("Persistent") && !nest.discovered && cache.discovered);
        assertTrue(cache.data.m_128456_());
    }

    @Test
    void pruneKeepsPersistentAndRecentRecordsAndNearSkipsGas() {
        EventData data = new EventData();
        data.add(UUID.randomUUID(), "cache", new BlockPos(0, 64, 0), 0);
        data.add(UUID.randomUUID(), "cache", new BlockPos(500, 64, 0), 1);
        data.add(UUID.randomUUID(), "zombie_nest", new BlockPos(1000, 64, 0), 0).data.m_128379_("Persistent", true);
        data.add(UUID.randomUUID(), "natural_gas", new BlockPos(2000, 64, 0), 168001);
        // Each record's age is 168001 minus created. The cache created at 0 is 168001 ticks old
        // and is dropped, while the cache created at 1 is 168000 ticks old and is kept. The
        // persistent nest survives despite its age.
        data.prune(168001);
        assertEquals(3, data.encounters.size());
        assertTrue(data.encounters.stream().noneMatch(e -> e.created == 0 && "cache".equals(e.type)));
        // The nearest remaining record is the cache at x 500, since the one at x 0 was pruned. x
        // 627 is 127 blocks from it and counts as near, while x 628 is 128 blocks away and does
        // not.
        assertTrue(data.near(new BlockPos(627, 64, 0)) && !data.near(new BlockPos(628, 64, 0)));
        // The gas record sits exactly at this point, yet near is false, so natural_gas records are
        // skipped.
        assertTrue(!data.near(new BlockPos(2000, 64, 0)));
    }

    @Test
    void radioReachesWalkieTalkiesWithin192Blocks() throws Exception {
        // Gives the player a walkie talkie, since radio reaches players carrying one.
        Host.run("/tp 0 64 0", "/give ifreq:walkie_talkie");
        ServerLevel level = Host.level();
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The host prints chat as console lines, so System.out is swapped for a buffer and
        // restored in finally even if radio throws.
        System.setOut(new PrintStream(printed, true));
        try {
            GartelioEvents.radio(level, new BlockPos(191, 64, 0), "inside");
            GartelioEvents.radio(level, new BlockPos(193, 64, 0), "outside");
        } finally {
            System.setOut(console);
        }
        // Only the message from x 191 arrives, because it is inside 192 blocks and x 193 is not.
        // The reported location is coarser than the source: 191 shows as X 200.
        assertEquals("[chat] [RADIO] kssh... inside | near X 200, Z 0", printed.toString().strip());
    }
}
