/*
 * Checks the rules beneath the hideout jobs directly against the live level. It covers room
 * finding and cell sorting in BuildingHideout, kit parsing, block-state resolution, placement and
 * fit in HideoutKits, the conditions for clearance pay, and ZombieNest placement and spawn pacing.
 * Shapes are built with /fill at distant coordinates, and the static methods are then called with
 * positions inside them. The helpers come from HideoutJobsTest, and all state lives on the one
 * Host server.
 */
package com.gartelio.events;

import static com.gartelio.events.HideoutJobsTest.at;
import static com.gartelio.events.HideoutJobsTest.building;
import static com.gartelio.events.HideoutJobsTest.killOccupants;
import static com.gartelio.events.HideoutJobsTest.placed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartelio.npcs.api.NpcApi;
import com.google.gson.JsonParser;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** The rules the hideout jobs rest on: room finding, kits and their styles, clearance. */
class HideoutRulesTest {
    /**
     * Gson turns the text into an object, and "t" is passed as the kit name. Invalid kits come
     * back as null, which the parse test relies on.
     */
    static HideoutKits.Kit kit(String json) { return HideoutKits.parse("t", JsonParser.parseString(json).getAsJsonObject()); }

    @Test
    void roomsAreRoofedBoundedAndFewOpened() {
        ServerLevel level = Host.level();
        Host.run("/tp 50000 64 0",
                "/fill 50010 64 0 50012 70 2 minecraft:stone", "/fill 50011 64 1 50011 69 1 minecraft:air", // 1 cell
                "/fill 49980 64 0 49988 71 8 minecraft:stone", "/fill 49981 64 1 49987 70 7 minecraft:air", // roof 7 up
                "/fill 50020 67 -4 50028 67 4 minecraft:stone", // a roof on no walls: 36 openings
                "/fill 50039 64 -1 50054 66 1 minecraft:stone", "/fill 50040 64 0 50053 65 0 minecraft:air"); // 14-cell corridor
        // The first position has open sky overhead; one block lower it starts inside the ground.
        assertNull(BuildingHideout.room(level, new BlockPos(50000, 64, 0)), "open sky");
        assertNull(BuildingHideout.room(level, new BlockPos(50000, 63, 0)), "inside the ground");
        // The hollow is a single column, so its floor is one cell, under the 12-cell minimum.
        assertNull(BuildingHideout.room(level, new BlockPos(50011, 64, 1)), "under 12 cells");
        // That room's floor is at y 64 and its roof at y 71, seven above the floor.
        assertNull(BuildingHideout.room(level, new BlockPos(49984, 64, 4)), "ceiling above 6 counts as open");
        assertNull(BuildingHideout.room(level, new BlockPos(50024, 64, 0)), "over 12 openings");
        // Worked example: from x 50040 in the 14-cell corridor, reach 10 keeps x 50040..50050, 11
        // cells, under 12, so null. The default reach 12 keeps x 50040..50052, the 13 cells
        // asserted next.
        assertNull(BuildingHideout.room(level, new BlockPos(50040, 64, 0), 160, 10), "reach 10 cuts the corridor to 11 cells");
        assertEquals(13, BuildingHideout.room(level, new BlockPos(50040, 64, 0)).cells().size()); // reach 12

        building(50100, 40);
        var room = BuildingHideout.room(level, new BlockPos(50097, 64, 37));
        // Starting from a corner floor cell still finds the whole room. The single opening is the
        // block just outside the doorway, and the centre is the box centre, not the start.
        assertEquals(82, room.cells().size()); // 9x9 and the doorway cell in the wall
        assertEquals(Set.of(new BlockPos(50106, 64, 40)), room.openings());
        assertEquals(new BlockPos(50100, 64, 40), room.center());
        var cells = BuildingHideout.cells(level, room);
        // The doorway cell x 50105 is in neither set. The corner floor cell x 50096, z 36 touches
        // the wall and counts as a wall cell, while the centre is free.
        assertFalse(cells.walls().contains(new BlockPos(50105, 64, 40)) || cells.free().contains(new BlockPos(50105, 64, 40)));
        assertTrue(cells.walls().contains(new BlockPos(50096, 64, 36)) && cells.free().contains(room.center()));
    }

    @Test
    void kitsParseOnlyWithKnownSymbolsAndLayers() {
        // The rows "B. " and "B" make width 3 (the longest row) and depth 2 (the row count). The
        // '.' and ' ' symbols are accepted without palette entries.
        var kit = kit("{\"tags\":[\"storage\"],\"groups\":[\"gang\"],\"palette\":{\"Bx\":\"minecraft:barrel\"},"
                + "\"layers\":[[\"B. \",\"B\"],[\"B\"]]}");
        assertEquals(Set.of("storage"), kit.tags());
        assertEquals(Set.of("gang"), kit.groups());
        assertEquals(3, kit.width());
        assertEquals(2, kit.depth());
        // A cell beyond the one row of the second layer reads as a space.
        assertEquals(' ', kit.at(1, 1, 2));
        // 'z' has no palette entry, which rejects the whole kit.
        assertNull(kit("{\"palette\":{\"B\":\"minecraft:barrel\"},\"layers\":[[\"Bz\"]]}"), "unknown symbol");
        assertNull(kit("{\"palette\":{\"B\":\"minecraft:barrel\"},\"layers\":[]}"), "no layers");
    }

    @Test
    void kitsResolveFacingStylesLootAndFit() {
        ServerLevel level = Host.level();
        Host.run("/tp 0 64 60000");
        // "front" resolves to the given direction and "back" to its opposite; an unknown block id
        // gives null.
        assertEquals("minecraft:chest[facing=north]", String.valueOf(HideoutKits.state(level, "minecraft:chest[facing=front]", Direction.NORTH)));
        assertEquals("minecraft:chest[facing=south]", String.valueOf(HideoutKits.state(level, "minecraft:chest[facing=back]", Direction.NORTH)));
        assertNull(HideoutKits.state(level, "nosuch:block", Direction.NORTH));

        var kit = kit("{\"palette\":{\"p\":\"minecraft:spruce_planks\",\"b\":{\"block\":\"minecraft:barrel\",\"loot\":\"smallairdrop\"},"
                + "\"n\":{\"block\":\"minecraft:barrel\",\"loot\":\"nosuch\"}},\"layers\":[[\"pbn\"]]}");
        BlockPos a = new BlockPos(0, 64, 60005), b = new BlockPos(0, 64, 60010);
        Set<BlockPos> taken = new HashSet<>();
        // Both placements set three blocks, and they share one taken set. With the "gang" style
        // the planks come out as black concrete, while a null style keeps spruce planks.
        assertEquals(3, HideoutKits.place(level, kit, new HideoutKits.Spot(a, Direction.NORTH), 2, taken, "gang"));
        assertEquals(3, HideoutKits.place(level, kit, new HideoutKits.Spot(b, Direction.NORTH), 2, taken, null));
        assertEquals("minecraft:black_concrete", String.valueOf(level.m_8055_(a)));
        assertEquals("minecraft:spruce_planks", String.valueOf(level.m_8055_(b)));
        BlockPos loot = a.m_5484_(Direction.NORTH.m_122428_(), 1), none = a.m_5484_(Direction.NORTH.m_122428_(), 2);
        // The loot name "smallairdrop" resolves to a full table id, while the unknown "nosuch"
        // leaves the barrel with no LootTable entry.
        assertEquals("dyairdrop:chests/smallairdrop2", level.m_7702_(loot).m_187482_().m_128461_("LootTable"));
        assertFalse(level.m_7702_(none).m_187482_().m_128441_("LootTable"));

        BlockPos free = new BlockPos(0, 64, 60020);
        var spot = new HideoutKits.Spot(free, Direction.NORTH);
        // The footprint is three floor cells running west from free. The fit fails if a cell is
        // already taken, if the footprint is shorter than the kit, or, at a, where the first kit
        // now stands.
        var footprint = List.of(free, free.m_5484_(Direction.WEST, 1), free.m_5484_(Direction.WEST, 2));
        assertTrue(HideoutKits.fits(level, kit, spot, footprint, new HashSet<>()));
        assertFalse(HideoutKits.fits(level, kit, spot, footprint, new HashSet<>(Set.of(free))), "taken");
        assertFalse(HideoutKits.fits(level, kit, spot, List.of(free), new HashSet<>()), "off the floor");
        assertFalse(HideoutKits.fits(level, kit, new HideoutKits.Spot(a, Direction.NORTH), null, new HashSet<>()), "blocked");
    }

    @Test
    void kitRefusedWhereItDoesNotFit() {
        // The player stands facing north. The cell in front at y 64 is air, but stone sits just
        // above it, so a 2-high kit has no room.
        Host.run("/tp 0 64 -60000 180 0", "/fill -3 64 -60002 3 66 -60002 minecraft:stone", "/fill -3 65 -60001 3 65 -60001 minecraft:stone");
        assertTrue(Host.run("/lazarusevents kit workshop").contains("[error] Kit workshop (1 wide, 1 deep, 2 high) does not fit there."));
    }

    @Test
    void clearancePaysOnlyOccupantsSeenAliveAndOnlyWithAPlayerNear() {
        ServerPlayer player = Host.player();
        Host.run("/tp 70000 64 0");
        String out = Host.run("/lazarusevents test gang_hideout near");
        Host.run("/tp " + at(out));
        // These occupants die before any tick has seen them alive, so no pay follows.
        killOccupants(placed(out, "gang_hideout")); // gone before any tick saw them
        assertFalse(Host.run("/tick 100").contains("cleared"));

        Host.run("/tp 80000 64 0");
        out = Host.run("/lazarusevents test gang_hideout near");
        Host.run("/tp " + at(out), "/tick 100");
        killOccupants(placed(out, "gang_hideout"));
        // Reputation is read after the kills, so only the clearance itself can change it.
        int wardens = NpcApi.reputation(player, "wardens");
        // A hundred blocks away no player is near, so the cleared hideout waits until the player
        // returns.
        Host.run("/tp 80100 64 0");
        assertFalse(Host.run("/tick 100").contains("cleared"));
        Host.run("/tp " + at(out));
        assertTrue(Host.run("/tick 100").contains("Gang hideout cleared. The Wardens will hear of it."));
        assertEquals(wardens + 2, NpcApi.reputation(player, "wardens"));
    }

    @Test
    void nestNeedsWallsAndEachBrokenPustuleSlowsItsSpawns() {
        ServerLevel level = Host.level();
        Host.run("/tp 0 64 120000");
        List<BlockPos> open = new java.util.ArrayList<>();
        for (int x = 0; x < 12; x++) open.add(new BlockPos(x, 64, 120000));
        // The twelve cells in a row stand on open ground with no walls built, so placement
        // refuses. The first cell staying air shows nothing was built.
        assertNull(ZombieNest.place(level, new BuildingHideout.Room(open.get(0), open, Set.of())), "no walls");
        assertEquals("minecraft:air", String.valueOf(level.m_8055_(open.get(0))));
        assertEquals(850, ZombieNest.interval(5, 2));
    }
}
