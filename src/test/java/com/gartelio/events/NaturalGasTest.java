/*
 * Exercises natural gas end to end on the Host server. Breaking a block below the configured
 * height queues a release, and a later tick turns it into a gas pocket encounter that hurts the
 * player. Flames, burning players or gunfire mark a pocket lit, and lit pockets explode and
 * vanish. The setup rewrites the config so every qualifying break releases. pocket() reads pocket
 * state from the EventData encounters, and cooled() clears the per-player release cooldown before
 * any test needs a fresh release. The last test drives its own NaturalGas instance by calling its
 * handlers by hand.
 */
package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E12 natural gas: release by mining, breathing, ignition, the blast and its multiplier, cleanup on stop. */
class NaturalGasTest {
    /** Every deep break releases gas (the admin edits the config file; Forge reads it again). */
    @BeforeAll
    static void start() throws IOException {
        // The server is already running once dir() returns, so the file is written to the config
        // folder it reads.
        Path config = Host.dir().toPath().resolve("config/lazarusevents-territories.toml");
        Files.createDirectories(config.getParent());
        // With chanceOneIn = 1, every break below the configured height releases, so the tests
        // need not depend on randomness.
        Files.writeString(config, "[naturalGas]\nchanceOneIn = 1\n");
        // Host.server() ensures the running server is captured before any test asks for the level
        // or the player.
        Host.server();
    }

    /** Lets the player's release cooldown run out. */
    static void cooled(ServerPlayer p) {
        var persisted = p.getPersistentData().m_128469_("PlayerPersisted");
        // Setting GartelioGasNext to 0 and storing the compound back under PlayerPersisted lets
        // the next break release at once.
        persisted.m_128356_("GartelioGasNext", 0);
        p.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /** The gas pockets whose cells hold the position: -1 none, 0 unlit, 1 lit. */
    static int pocket(int x, int y, int z) {
        // Cells are compared as packed longs, the form GasZone.cells returns.
        long at = new BlockPos(x, y, z).m_121878_();
        // The highest state among matching pockets wins, so a lit pocket reports 1 even if an
        // unlit one overlaps it; with no pocket the result is -1.
        return EventData.get(Host.level()).encounters.stream().filter(e -> NaturalGas.TYPE.equals(e.type) && GasZone.cells(e).contains(at))
                .mapToInt(e -> e.data.m_128441_("Ignites") ? 1 : 0).max().orElse(-1);
    }

    /** A closed 9x3x9 cave below y 0 at x..x+8, z 0..8. */
    static String cave(int x) {
        // The cave spans y -12..-10, so it is three high and sealed by ground on all sides.
        return "/fill " + x + " -12 0 " + (x + 8) + " -10 8 minecraft:air";
    }

    @Test
    void miningReleasesGasThatHarmsAndATorchBlastsItWithFourfoldDamage() {
        cooled(Host.player());
        // Breaking the block under the player queues a release, and 61 ticks let the pocket form
        // and start hurting.
        Host.run(cave(0), "/tp 4 -12 4", "/break 4 -13 4", "/tick 61");
        assertEquals(0, pocket(4, -12, 4));
        assertTrue(Host.player().m_21223_() < 20);
        // The zombie stands 9 blocks east in the pocket. Holding a torch inside the gas then
        // lights it.
        Host.run("/summon minecraft:zombie 13.5 -12 4.5", "/equip mainhand minecraft:torch", "/tick 20");
        assertEquals(1, pocket(4, -12, 4));
        // Swapping the torch for ammo removes the flame, and the player waits 56 blocks away while
        // the blast goes off.
        String out = Host.run("/equip mainhand tacz:ammo", "/tp 4 -12 60", "/tick 60", "/entities 60");
        // 9 blocks from a power 5 blast: 4.79 damage, times 4.
        assertTrue(out.contains("minecraft:zombie") && out.contains("health 0.8/20.0"), out);
        assertEquals(-1, pocket(4, -12, 4));
    }

    @Test
    void lighterGunfireBurningPlayersAndLitFlamesIgniteButAnUnlitCampfireDoesNot() {
        Host.run(cave(200), "/tp 204 -12 4", "/lazarusevents test natural_gas near", "/equip mainhand minecraft:flint_and_steel", "/use 202 -13 2");
        assertEquals(1, pocket(202, -12, 2));
        Host.run(cave(240), "/tp 244 -12 4", "/lazarusevents test natural_gas near", "/equip mainhand tacz:ammo", "/fire");
        assertEquals(1, pocket(244, -12, 4));
        // The player stands one tick in fire at the surface, catches fire, and carries the burning
        // back down into the gas.
        Host.run(cave(280), "/tp 284 -12 4", "/lazarusevents test natural_gas near", "/setblock 284 64 40 minecraft:fire",
                "/tp 284 64 40", "/tick 1", "/tp 284 -12 4", "/tick 20");
        assertEquals(1, pocket(284, -12, 4));
        // The unlit campfire does not ignite, and the torch is held at y 64, far from the gas, so
        // it does not count either.
        Host.run(cave(320), "/tp 324 -12 4", "/lazarusevents test natural_gas near", "/setblock 324 -13 4 minecraft:campfire[lit=false]",
                "/tp 324 64 4", "/equip mainhand minecraft:torch", "/tick 20");
        assertEquals(0, pocket(324, -12, 4));
        Host.run("/setblock 324 -13 4 minecraft:campfire[lit=true]", "/tick 20", "/equip mainhand tacz:ammo");
        assertEquals(1, pocket(324, -12, 4));
        assertTrue(NaturalGas.flame(Blocks.f_50139_.m_49966_()) && NaturalGas.flame(Blocks.f_49991_.m_49966_()));
        Host.run("/tp 324 64 100", "/tick 200"); // the blasts go off and the player stops burning
    }

    @Test
    void pocketsFillOnlyEnclosedAirAndReleasesKeepCooldownAndOverlapRules() {
        ServerLevel level = Host.level();
        ServerPlayer p = Host.player();
        // Builds a sealed cave, a 3-high column at x 540, and a 40-long, 2-high tunnel at x
        // 560..599.
        Host.run(cave(500), "/fill 540 -12 0 540 -10 0 minecraft:air", "/fill 560 -12 0 599 -11 0 minecraft:air", "/tp 520 64 4");
        assertTrue(GasVolumes.pocket(level, new BlockPos(520, 64, 4)).isEmpty());
        assertTrue(GasVolumes.pocket(level, new BlockPos(540, -11, 0)).isEmpty());
        assertTrue(GasVolumes.pocket(level, new BlockPos(580, -12, 0)).stream().allMatch(c -> Math.abs(BlockPos.m_122022_(c).m_123341_() - 580) <= 8));
        // Worked example: from x 580 the pocket keeps x 572..588, 17 columns two high, 34 cells.
        // This matches the bound of 8 checked just before.
        assertEquals(17 * 2, GasVolumes.pocket(level, new BlockPos(580, -12, 0)).size());
        cooled(p);
        var persisted = p.getPersistentData().m_128469_("PlayerPersisted");
        // Sets the cooldown 1000 ticks ahead of now.
        persisted.m_128356_("GartelioGasNext", level.m_46467_() + 1000);
        p.getPersistentData().m_128365_("PlayerPersisted", persisted);
        BlockPos inside = new BlockPos(504, -12, 4);
        // The call with false is held back by the cooldown, while the first call with true goes
        // through. The repeat at the same spot is refused because a pocket already holds it.
        assertFalse(NaturalGas.release(level, p, inside, false));
        assertTrue(NaturalGas.release(level, p, inside, true));
        assertFalse(NaturalGas.release(level, p, inside, true));
        // Mining at or above the configured height never queues a release.
        cooled(p);
        Host.run("/fill 600 10 0 608 12 8 minecraft:air", "/tp 604 10 4", "/break 604 9 4", "/tick 2");
        assertEquals(-1, pocket(604, 10, 4));
    }

    @Test
    void pendingBreaksAreDroppedWhenTheServerStops() {
        ServerPlayer p = Host.player();
        // The floor blocks under both break points are cleared first.
        Host.run(cave(700), cave(740), "/tp 704 -12 4", "/setblock 704 -13 4 minecraft:air", "/setblock 744 -13 4 minecraft:air");
        NaturalGas gas = new NaturalGas();
        cooled(p);
        gas.mining(new BlockEvent.BreakEvent(Host.level(), new BlockPos(704, -13, 4), Host.level().m_8055_(new BlockPos(0, -20, 0)), p));
        // Stopping drops the queued break, so the next tick forms no pocket. The break after the
        // stop still forms one on its tick, which shows the instance keeps working.
        gas.stopped(new ServerStoppedEvent(Host.server()));
        Host.run("/tick 1");
        gas.tick(new TickEvent.ServerTickEvent(TickEvent.Phase.END, Host.server()));
        assertEquals(-1, pocket(704, -12, 4));
        gas.mining(new BlockEvent.BreakEvent(Host.level(), new BlockPos(744, -13, 4), Host.level().m_8055_(new BlockPos(0, -20, 0)), p));
        Host.run("/tick 1");
        gas.tick(new TickEvent.ServerTickEvent(TickEvent.Phase.END, Host.server()));
        assertEquals(0, pocket(744, -12, 4));
    }
}
