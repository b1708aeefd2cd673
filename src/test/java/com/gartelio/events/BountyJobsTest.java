/*
 * Plays bounty hunts from the console. The admin command sets the player's standing with whichever
 * gang holds the turf they stand in. A hunt then starts either from that standing once ticks pass,
 * or directly from the admin hunt command. Every test calls reset first, so standings from earlier
 * tests never carry over and each test starts in the jackals' turf with no hunt. Hunter lines from
 * hunt are handed to Play to find or kill the squad.
 */
package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** B1-B8 and A8: bounty hunts as a player meets them. Jackals hold x,z 0..511, vultures z 512..1023, hounds z 1024..1535. */
class BountyJobsTest {
    /** Ends any hunt (logout), clears every gang standing and stands in the jackals' turf. */
    static void reset() {
        // Logging out ends any hunt. The three teleports visit vultures turf (z 600), hounds turf
        // (z 1100) and jackals turf (100, 100), zeroing the standing in each, and the last one
        // leaves the player with the jackals.
        Host.run("/logout", "/login", "/tp 0 64 600", "/lazarusevents bounty gang 0", "/tp 0 64 1100",
                "/lazarusevents bounty gang 0", "/tp 100 64 100", "/lazarusevents bounty gang 0");
    }

    /** Starts a jackals hunt with the admin command and returns the hunters' /entities lines. */
    static String hunt(int standing) {
        String out = Host.run("/lazarusevents bounty gang " + standing, "/lazarusevents bounty hunt gang:jackals");
        // The hunt id from the start reply is the filter, so only this squad's /entities lines are
        // returned, one per line.
        return Host.run("/entities 120").lines().filter(l -> l.contains(Bases.find(out, "Hunt (\\S+) "))).reduce("", (a, b) -> a + b + "\n");
    }

    @Test
    void adminBountyCommands() {
        reset();
        assertTrue(Host.run("/lazarusevents bounty gang -60").contains("Standing with the jackals: -60"));
        // Three commands in one run: a hunt by a faction target, the status, and a hunt by an
        // unknown gang.
        String out = Host.run("/lazarusevents bounty hunt faction:military", "/lazarusevents bounty status", "/lazarusevents bounty hunt gang:nobody");
        assertTrue(out.contains("(2 from the Military) at"), out);
        assertTrue(out.contains("Wanted by: {gang:jackals=-60}") && out.contains("Active hunt by the Military, 2 alive"), out);
        assertTrue(out.contains("[error] Unknown target: gang:nobody"), out);
    }

    @Test
    void wantedBoardAnnouncesAndClears() {
        reset();
        // 200 ticks after -50 the vultures post the bounty; raising the standing to -30 and
        // waiting again withdraws it.
        String out = Host.run("/tp 0 64 600", "/lazarusevents bounty gang -50", "/tick 200", "/lazarusevents bounty gang -30", "/tick 200");
        assertTrue(out.contains("The vultures have put a price on your head. Expect hunters."), out);
        assertTrue(out.contains("The vultures are no longer hunting you."), out);
    }

    @Test
    void wantedGangSendsASquadSizedByStanding() {
        reset();
        // -75 falls in the -70..-89 band, where squadSize is 3.
        String out = Host.run("/tp 0 64 1100", "/lazarusevents bounty gang -75", "/tick 200", "/lazarusevents bounty status");
        assertTrue(out.contains("You are being hunted: 3 of the hounds are on your trail."), out);
        assertTrue(out.contains("Active hunt by the hounds, 3 alive"), out);
    }

    @Test
    void huntTracksTipsAndExpires() {
        reset();
        String squad = hunt(-50);
        // 2600 ticks passes the 2400 ticks of cold trail after which a tip goes out.
        String out = Host.run("/tick 2600");
        assertTrue(out.contains("Someone sold you out: the hunters from the jackals know roughly where you are."), out);
        String near = Play.at(squad, "apocalypsenow:looter");
        out = Host.run("/tp " + near, "/tick 200", "/lazarusevents bounty status");
        // The status shows the tipped position as the looter's coordinates, separated by commas.
        assertTrue(out.contains("last known position " + near.replace(" ", ", ")), out);
        // 24000 more ticks, a full day, end the hunt with the lost-the-hunters message.
        out = Host.run("/tick 24000", "/lazarusevents bounty status");
        assertTrue(out.contains("You lost the hunters from the jackals, for now.") && !out.contains("Active hunt"), out);
    }

    @Test
    void squadDefeatPaysTheRivalsAndTheLeaderDropsLootAndPoster() {
        reset();
        String squad = hunt(-50);
        // The squad's looters are killed and the status is read in the same chain, so the drops,
        // the rival payout and the tally are all checked on one output.
        String out = Play.killAt(squad, Play.ids(squad, "looter")) + Host.run("/lazarusevents bounty status");
        assertTrue(out.contains("minecraft:paper \"Wanted: Admin\"") && out.matches("(?s).*minecraft:item \\S+ \\d+ apocalypsenow:.*"), out);
        // +4 to the wardens matches Bounties.rewards("gang:jackals").
        assertTrue(out.contains("You took down the hunters from the jackals. Word gets around: Wardens +4."), out);
        assertTrue(out.contains("squads taken down: 1"), out);
    }

    @Test
    void looterKillLowersTheGangStanding() {
        reset();
        // The looter is summoned inside jackals turf at 202, 64, 200, and its 8-character id
        // prefix is captured for the kill.
        String id = Bases.find(Host.run("/tp 200 64 200", "/lazarusevents bounty gang -35", "/summon apocalypsenow:looter_2 202 64 200"),
                "Summoned \\S+ (\\S{8})");
        String out = Host.run("/kill " + id, "/lazarusevents bounty status");
        // One kill takes the standing from -35 to -43, a drop of 8.
        assertTrue(out.contains("Wanted by: {gang:jackals=-43}"), out);
    }

    @Test
    void deathOrLogoutCallsTheHuntOff() {
        reset();
        String squad = hunt(-50);
        String out = Host.run("/die", "/lazarusevents bounty status", "/entities 200");
        // After death, neither the hunt nor the first looter of the squad is left.
        assertFalse(out.contains("Active hunt") || out.contains(Play.ids(squad, "looter").get(0)), out);
        squad = hunt(-50);
        out = Host.run("/logout", "/login", "/lazarusevents bounty status", "/entities 200");
        assertFalse(out.contains("Active hunt") || out.contains(Play.ids(squad, "looter").get(0)), out);
        // Logging out calls the hunt off silently, unlike the expiry in huntTracksTipsAndExpires.
        assertFalse(out.contains("You lost the hunters"), out);
    }

    @Test
    void havenPardonTakesThePriceAndCallsTheHuntOff() {
        reset();
        hunt(-75);
        // At -75 the first pick is the pardon, priced by Bounties.price(-75, 0) at 6 food and 4
        // iron; with empty pockets it is refused.
        String out = Host.run("/tp 300 64 300", "/summon apocalypsenow:survivor_7 301 64 300", "/talk nearest", "/pick 1");
        assertTrue(out.contains("[1] Clear my name with the jackals (6 canned food, 4 iron)"), out);
        assertTrue(out.contains("costs 6 canned food, 4 iron. Come back when you have it."), out);
        out = Host.run("/give apocalypsenow:canned_food 6", "/give minecraft:iron_ingot 4", "/talk nearest", "/pick 1",
                "/lazarusevents bounty status", "/talk nearest");
        assertTrue(out.contains("The hunters from the jackals get the word and turn back."), out);
        // After paying, the standing reads -39, one above the -40 where wanted starts, so the
        // survivor has nothing left to offer.
        assertTrue(out.contains("you're off their list") && out.contains("Not wanted.") && out.contains("jackals:-39}"), out);
        assertTrue(out.contains("(has nothing to say)"), out);
    }

    @Test
    void wantedFromMinus40AndStandingRecoversDaily() {
        reset();
        assertTrue(Host.run("/lazarusevents bounty gang -39", "/lazarusevents bounty status").contains("Not wanted."));
        assertTrue(Host.run("/lazarusevents bounty gang -40", "/lazarusevents bounty status").contains("Wanted by: {gang:jackals=-40}"));
        // Logout first ends any running hunt; one day at -30 then recovers 5, to -25.
        String out = Host.run("/logout", "/login", "/lazarusevents bounty gang -30", "/tick 24000", "/lazarusevents bounty status");
        assertTrue(out.contains("jackals:-25}"), out);
    }
}
