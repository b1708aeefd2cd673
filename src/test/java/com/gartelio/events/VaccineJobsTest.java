/*
 * Tests the vaccine line: special infected drop samples, a military NPC's sample task pays a serum
 * on every third delivery, the serum cures infection, and it gives a day of immunity. Each test
 * teleports to its own spot and checks the printed output of console commands.
 */
package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** V1-V4: samples, the vaccine task with its serum, drinking the serum, immunity. */
class VaccineJobsTest {
    @Test
    void specialInfectedDropSamples() {
        // One teleport and then 160 summons at the same spot. Killing them all and listing within
        // 2 blocks must show at least one sample.
        String[] summons = new String[161];
        summons[0] = "/tp -500 64 -500";
        for (int i = 1; i < summons.length; i++) summons[i] = "/summon undead_revamp2:theheavy -500 64 -500";
        Host.run(summons);
        assertTrue(Host.run("/kill undead_revamp2:theheavy", "/entities 2").contains("lazarusevents:infected_sample"));
    }

    @Test
    void vaccineTaskCountsDeliveriesAndEveryThirdGivesASerum() {
        String out = Host.run("/tp 500 64 500", "/lazarusevents test military near", "/entities 40");
        Host.run("/tp " + Play.at(out, "apocalypsenow:military_01"));
        StringBuilder said = new StringBuilder();
        // Three rounds of taking the task through dialogue option 2 and handing in 3 samples each;
        // the output of all rounds is joined for the checks below.
        for (int i = 0; i < 3; i++)
            said.append(Host.run("/talk nearest", "/pick 2", "/accept", "/give lazarusevents:infected_sample 3", "/turnin"));
        out = said.toString();
        assertTrue(out.contains("[2] Ask about the vaccine research") && out.contains("Task offered: Samples for the lab"), out);
        // Splitting with limit -1 and subtracting one counts occurrences: exactly two plain
        // thank-you lines for the first two deliveries.
        assertEquals(2, out.split("\"Good samples. Keep them coming.\"", -1).length - 1, out);
        // The serum line must come after the last thank-you, so it belongs to the third delivery.
        assertTrue(out.indexOf("\"The lab cooked up a batch.") > out.lastIndexOf("Good samples"), out);
    }

    @Test
    void drinkingTheSerumCuresTheInfection() {
        String out = Host.run("/tp -500 64 500", "/effect hordes:infected 60", "/equip mainhand lazarusevents:experimental_serum", "/useitem",
                "/tick 40", "/entities 0");
        assertTrue(out.contains("[actionbar] The serum burns. You feel the fever break."), out);
        assertTrue(out.contains("effect minecraft:nausea") && !out.contains("effect hordes:infected"), out);
    }

    @Test
    void serumImmunityBlocksTheInfectionForADay() {
        Host.run("/equip mainhand lazarusevents:experimental_serum", "/useitem", "/tick 40");
        // After 40 + 23900 = 23940 ticks, still under one 24000-tick day, the infection is
        // refused. 100 more ticks (24040 in all) and it applies again.
        assertTrue(Host.run("/tick 23900", "/effect hordes:infected 60").contains("Could not apply hordes:infected"));
        assertTrue(Host.run("/tick 100", "/effect hordes:infected 60").contains("Applied hordes:infected"));
    }
}
