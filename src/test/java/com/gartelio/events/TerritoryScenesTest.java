/*
 * Tests the territory scenes that hang on a city layout: the metro shelter, the lost miners and
 * the metro gas leak. Before any test, a layout file is written into the server directory with a
 * subway station lot, a mine entrance lot and subway runs. Each test carves air with /fill to make
 * the space a scene needs, places the scene next to it and reads the result from the output or
 * from locate.
 */
package com.gartelio.events;

import static com.gartelio.events.EncounterJobsTest.placedId;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E11 territory scenes and E10's metro leak, on a CityWorld layout written into the server directory. */
class TerritoryScenesTest {
    @BeforeAll
    static void layout() throws IOException {
        // Declares a station lot at "0,8" and a mine entrance at "-5,0", plus subway entries at
        // "0,8", "1,4" and "1,12" that all use eastWest 40. The tests carve their tunnels near
        // those places.
        Files.writeString(Host.dir().toPath().resolve("cityworld-layout.json"), """
                {"streetLevel": 64, "lots": {"0,8": "SubwayStationLot", "-5,0": "MineEntranceLot"},
                 "subways": {"0,8": {"eastWest": 40, "station": true}, "1,4": {"eastWest": 40}, "1,12": {"eastWest": 40}}}""");
    }

    static boolean active(String id) {
        // An encounter counts as active as long as locate finds it without printing an error.
        return !Host.run("/lazarusevents locate " + id).contains("[error]");
    }

    @Test
    void shelterAndMinersRetireOnceLootedAndTheShelterSiteIsNotReused() {
        String shelter = placedId(Host.run("/fill 0 42 128 15 45 143 minecraft:air", "/tp 8 42 136", "/lazarusevents test metro_shelter near"));
        String out = Host.run("/fill -80 30 0 -70 32 4 minecraft:air", "/tp -75 30 2", "/lazarusevents test lost_miners near");
        assertTrue(out.contains("at -75, 30, 2"), out);
        String miners = placedId(out);
        // Only using the block at 13, 42, 129 must leave both scenes active; breaking two blocks
        // of the shelter retires it on its own.
        Host.run("/use 13 42 129", "/tick 100");
        assertTrue(active(shelter) && active(miners));
        Host.run("/break 13 42 129", "/break 13 42 131", "/tick 100");
        assertTrue(!active(shelter) && active(miners));
        // Breaking one block of the miners' scene then retires that scene as well.
        Host.run("/break -75 30 4", "/tick 100");
        assertTrue(!active(miners));
        // A second shelter placed at the same spot is refused, so the retired shelter's platform
        // is not reused.
        assertTrue(Host.run("/tp 8 42 136", "/lazarusevents test metro_shelter near").contains("[error] No free, loaded platform for the shelter"));
    }

    @Test
    void metroLeakFillsATunnelWithTwoExits() {
        // Carves a tunnel 24 long on x and 3 high and wide, so both of its ends are open as exits.
        String out = Host.run("/fill 12 41 70 35 43 72 minecraft:air", "/tp 20 41 71", "/lazarusevents test metro_gas near");
        assertTrue(out.contains("Placed metro_gas"), out);
    }

    @Test
    void metroLeakRefusesADeadEnd() {
        // A one-wide dead end: only its west end, in a chunk without subway, is an exit.
        String out = Host.run("/fill 12 41 199 31 42 199 minecraft:air", "/tp 20 41 199", "/lazarusevents test metro_gas near");
        assertTrue(out.contains("[error] No loaded metro tunnel with two exits found"), out);
    }
}
