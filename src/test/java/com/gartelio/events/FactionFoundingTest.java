/*
 * Checks how faction bases come to exist. Bases are founded in newly generated chunks at first,
 * and from the fallback day a missing faction is placed in explored terrain. The tests also cover
 * the reasons /lazarusbase create and /lazarusbase check reject a site, and how many times pending
 * candidates are retried.
 */
package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** F1: bases founded in new chunks and, from factionBaseFallbackDay, in explored terrain; the site search's rejections. */
class FactionFoundingTest {
    @Test
    void basesFoundedInNewChunksThenByFallback() {
        Host.level();
        // A thousand ticks at an unexplored spot let a base be founded in the new chunks. The
        // first faction in the list is then captured.
        String out = Host.run("/tp 1000 64 1000", "/tick 1000", "/lazarusbase list");
        String first = Bases.find(out, "(?m)^(\\w+) [0-9a-f-]{36} at ");
        out = Host.run("/lazarusbase locate " + first);
        String[] at = Bases.find(out, "base \\S+ at (-?\\d+, -?\\d+, -?\\d+)").split(", ");
        out = Host.run("/tp " + at[0] + " 64 " + at[2], "/lazarusbase inspect");
        assertTrue(out.contains("origin new_chunk"), out);
        // From day 3 (the default) the fallback places a missing faction 72-128 blocks behind a player, on a 1200 of 2400 pass.
        long now = Host.level().m_46467_();
        // Adds two days, then ticks until game time is 3599 (this assumes now is below that). The
        // single following tick lands on 3600, which is 1200 past a multiple of 2400 and is the
        // fallback pass.
        Host.run("/time add 48000", "/tp 0 64 0", "/tick " + (3599 - now));
        out = Host.run("/tp -3000 64 -3000", "/tick 1", "/lazarusbase list");
        // The negative lookahead skips the first faction's name, so this captures a different
        // faction.
        String second = Bases.find(out, "(?m)^((?!" + first + ")\\w+) [0-9a-f-]{36} at ");
        at = Bases.find(Host.run("/lazarusbase locate " + second), "base \\S+ at (-?\\d+, -?\\d+, -?\\d+)").split(", ");
        out = Host.run("/tp " + at[0] + " 64 " + at[2], "/lazarusbase inspect");
        assertTrue(out.contains("origin explored_fallback"), out);
        // Finds a faction that has no base yet, used to provoke the site rejections.
        String third = BaseRoster.factions().stream().filter(f -> !f.equals(first) && !f.equals(second)).findFirst().orElseThrow();
        // Creating 100 blocks from the second base is too close. At 0, 64, 100 the site is too
        // close to spawn. The first faction already has a base.
        out = Host.run("/tp " + at[0] + " 64 " + (Integer.parseInt(at[2]) + 100), "/lazarusbase create " + third,
                "/tp 0 64 100", "/lazarusbase create " + third, "/lazarusbase create " + first);
        assertTrue(out.contains(": too close to another base") && out.contains("[error] Base rejected at 0, 64, 100: too close to world spawn")
                && out.contains(": faction already has a base"), out);
    }

    @Test
    void siteSearchRejections() {
        // Water covers a 61 by 61 area around the player, so all 81 candidates are rejected for
        // water.
        String out = Host.run("/tp 6000 64 0", "/fill 5970 63 -30 6030 63 30 minecraft:water", "/lazarusbase check rovers");
        assertTrue(out.contains("no valid site among 81 positions: water or lava x81;"), out);
        // A 5-high stone block covers only part of the area, so candidates straddle the step and
        // are rejected as too steep.
        out = Host.run("/tp 6000 64 2000", "/fill 5960 64 1960 6040 68 2000 minecraft:stone", "/lazarusbase check rovers");
        assertTrue(out.contains("rejected {too steep="), out);
        // Mushroom stems count as trees, which rules out every candidate.
        out = Host.run("/tp 6000 64 4000", "/fill 5975 64 3975 6025 66 4025 minecraft:mushroom_stem", "/lazarusbase check rovers");
        assertTrue(out.contains("too many trees x81;"), out);
    }

    @Test
    void unloadedCandidateIsRetriedFourTimes() {
        FactionBaseData data = new FactionBaseData();
        data.pending.add(1L);
        data.pending.add(2L);
        for (int i = 0; i < 4; i++) {
            // Each of the first four retries succeeds and moves candidate 1 to the back of the
            // pending list.
            assertTrue(data.retry(1L));
            assertEquals(1L, data.pending.stream().reduce((a, b) -> b).orElseThrow());
        }
        // The fifth retry gives up. The next retry succeeds again, so the count starts afresh.
        assertFalse(data.retry(1L));
        assertTrue(data.retry(1L));
    }
}
