/*
 * Calls the static rules in Bounties and HostilePrisoners directly with chosen numbers, without
 * the console host, and pins each threshold from both sides.
 */
package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import org.junit.jupiter.api.Test;

/** The rules under the bounty and prisoner jobs: squad size, pardon price, daily recovery, tips, payouts, leads. */
class BountyRulesTest {
    @Test
    void squadGrowsAtMinus70AndMinus90() {
        assertEquals(2, Bounties.squadSize(-40));
        assertEquals(2, Bounties.squadSize(-69));
        assertEquals(3, Bounties.squadSize(-70));
        assertEquals(3, Bounties.squadSize(-89));
        assertEquals(4, Bounties.squadSize(-90));
    }

    @Test
    void pardonPriceRisesByTierAndPostersTakeTwoFoodAndOneIron() {
        // One poster takes 2 food and 1 iron off the price: at -50 that leaves 2 food, 1 iron and
        // the poster itself.
        assertEquals(new Bounties.Price(4, 2, 0), Bounties.price(-69, 0));
        assertEquals(new Bounties.Price(6, 4, 0), Bounties.price(-70, 0));
        assertEquals(new Bounties.Price(8, 6, 0), Bounties.price(-90, 0));
        assertEquals(new Bounties.Price(2, 1, 1), Bounties.price(-50, 1));
        // Two posters already clear the food and the iron, so only two of the five are taken.
        assertEquals(new Bounties.Price(0, 0, 2), Bounties.price(-50, 5), "spare posters are kept");
        assertEquals("2 canned food, 1 iron, 1 poster", Bounties.price(-50, 1).text());
    }

    @Test
    void gangStandingRecoversFiveADayTowardZero() {
        assertEquals(-10, Bounties.recovered(-30, 4));
        // Three days of 5 would carry -12 past zero; the result stops at 0.
        assertEquals(0, Bounties.recovered(-12, 3));
        assertEquals(-30, Bounties.recovered(-30, 0));
        // Positive standing is left as it is.
        assertEquals(20, Bounties.recovered(20, 5));
    }

    @Test
    void tipComesOnceTheTrailAndTheLastTipAre2400TicksCold() {
        assertTrue(Bounties.tipDue(2400, 0, 0));
        assertFalse(Bounties.tipDue(2399, 0, 0));
        // 5000 is only 2000 ticks after the 3000 in the last argument, under 2400, so no tip is
        // due.
        assertFalse(Bounties.tipDue(5000, 0, 3000));
    }

    @Test
    void defeatPaysEachRivalSixAndTheWardensFourForAGang() {
        assertEquals(Map.of("wardens", 6), Bounties.rewards("faction:rovers"));
        assertEquals(Map.of("wardens", 4), Bounties.rewards("gang:jackals"));
        // Hunts by the military pay no one.
        assertEquals(Map.of(), Bounties.rewards("faction:military"));
    }

    @Test
    void soldiersLeadToTheDeserterCampOthersToAGangHideout() {
        assertEquals("deserter_camp", HostilePrisoners.hideoutType("soldier"));
        assertTrue(HostilePrisoners.hideoutType("looter").startsWith("gang_"));
        // Null is handled like any non-soldier.
        assertTrue(HostilePrisoners.hideoutType(null).startsWith("gang_"));
    }
}
