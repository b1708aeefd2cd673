package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StatusCommandTest {
    @Test
    void statusShowsAPlacedEncounter() {
        Host.run("/lazarusevents test cache near");
        String out = Host.run("/lazarusevents status");
        assertTrue(out.contains("active: 1"), out);
    }
}
