/*
 * Checks the gas and infection events and the breathing rules behind them. The military quarantine
 * needs a building with a door and pays military reputation once its seen infected are killed. The
 * infection zone hurts an unmasked player, is stopped by a worn curio mask, takes a filter, and
 * later disperses. The tests also cover which gear protects, mask wear, the poison and damage
 * timeline, and the sight checks behind Bounties and StealthHook. stack, strip and room build
 * items, bare the player and give fill commands.
 */
package com.gartelio.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gartelio.npcs.api.NpcApi;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

/** E9 quarantine, E10 infection zone, the gas protection rules, and the stealth hook bounties use. */
class GasZonesTest {
    static ItemStack stack(String id) {
        return new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(id)));
    }

    /** Takes off the armour and the curios. */
    static void strip(ServerPlayer p) {
        // Empties the four armour slots.
        for (EquipmentSlot s : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET})
            p.m_8061_(s, ItemStack.f_41583_);
        // Shrinks the first worn curio found by one, removing a single worn curio.
        CuriosApi.getCuriosInventory(p).resolve().orElseThrow().findFirstCurio(s -> true).ifPresent(worn -> worn.stack().m_41774_(1));
    }

    /** A closed 9x9 stone room with a 4-high interior at x..x+10, z..z+10. */
    static String[] room(int x, int z) {
        // The first fill makes a stone block 11 wide and 5 high. The second hollows a 9 by 9 by 4
        // space inside it, leaving walls and a roof one block thick.
        return new String[]{"/fill " + x + " 64 " + z + " " + (x + 10) + " 68 " + (z + 10) + " minecraft:stone",
                "/fill " + (x + 1) + " 64 " + (z + 1) + " " + (x + 9) + " 67 " + (z + 9) + " minecraft:air"};
    }

    @Test
    void quarantineChattersAndPaysMilitaryOnceCleared() {
        Host.run(room(10, 10));
        // Puts a two-block door in the middle of the north wall, then places the event from inside
        // the room.
        String placed = Host.run("/setblock 15 64 10 minecraft:spruce_door", "/setblock 15 65 10 minecraft:spruce_door[half=upper]",
                "/tp 15 64 15", "/lazarusevents test military_quarantine near");
        assertTrue(placed.contains("Placed military_quarantine"), placed);
        // The player waits outside the door for radio chatter, then kills the zombies. A hundred
        // ticks later the quarantine clears and military reputation reaches 2.
        String out = Host.run("/tp 15 64 4", "/tick 300", "/kill minecraft:zombie", "/tick 100");
        assertTrue(out.contains("[RADIO] kssh... ...Containment Unit 4, respond."), out);
        assertTrue(out.contains("Quarantine cleared. The military will hear of it."), out);
        assertEquals(2, NpcApi.reputation(Host.player(), "military"));
    }

    @Test
    void quarantineRefusesADoorlessBuildingAndStaysOpenUntilItsInfectedWereSeen() {
        Host.run(room(400, 10));
        assertTrue(Host.run("/tp 405 64 15", "/lazarusevents test military_quarantine near")
                .contains("[error] The quarantine needs a building with a door to the street"));
        Host.run("/setblock 405 64 10 minecraft:spruce_door", "/setblock 405 65 10 minecraft:spruce_door[half=upper]");
        // The zombies are killed at once, before any tick lets the player see them, so the
        // quarantine stays open through 300 ticks.
        String out = Host.run("/lazarusevents test military_quarantine near", "/tp 405 64 4", "/kill minecraft:zombie", "/tick 300");
        assertTrue(out.contains("Placed military_quarantine"), out);
        assertFalse(out.contains("Quarantine cleared"), out);
    }

    @Test
    void infectionZoneHarmsTheUnmaskedWearsACurioMaskTakesAFilterAndDisperses() {
        // Strips first so no gear from an earlier test protects the player.
        strip(Host.player());
        Host.run(room(800, 10));
        assertTrue(Host.run("/tp 805 64 15", "/lazarusevents test infection_zone near")
                .contains("Placed infection_zone"));
        Host.run("/tick 200");
        float harmed = Host.player().m_21223_();
        assertTrue(harmed < 20, "harmed " + harmed);
        // After the mask goes on, 100 ticks pass before the reading. Health is then flat over the
        // next 200 ticks.
        Host.run("/equip curio apocalypsenow:gas_mask_helmet_helmet", "/tick 100");
        float masked = Host.player().m_21223_();
        Host.run("/tick 200");
        assertEquals(masked, Host.player().m_21223_());
        assertTrue(Host.run("/equip mainhand apocalypsenow:breathingfiltermodule", "/useitem").contains("[actionbar] Fresh filter fitted."));
        // The walkie talkie receives the military band. Waiting two days plus 40 ticks outside the
        // room lets the leak disperse.
        String out = Host.run("/give ifreq:walkie_talkie", "/tp 805 64 40", "/tick 48040");
        assertTrue(out.contains("Military band: the chemical leak has dispersed, masks may come off"), out);
        strip(Host.player());
    }

    @Test
    void masksAndFullHazmatProtectAndMasksWearOnEvenSeconds() {
        ServerPlayer p = Host.player();
        strip(p);
        assertFalse(GasZone.protectedBreath(p, 2));
        ItemStack mask = stack("apocalypsenow:gas_mask_helmet_helmet");
        p.m_8061_(EquipmentSlot.HEAD, mask);
        // Seconds 3 and 4 are both protected. Only the even second wears the mask by one.
        assertTrue(GasZone.protectedBreath(p, 3));
        assertEquals(0, mask.getDamageValue());
        assertTrue(GasZone.protectedBreath(p, 4));
        assertEquals(1, mask.getDamageValue());
        strip(p);
        ItemStack curio = stack("apocalypsenow:gas_mask_helmet_helmet");
        CuriosApi.equip(p, curio);
        assertTrue(GasZone.protectedBreath(p, 6));
        assertEquals(1, curio.getDamageValue());
        strip(p);
        p.m_8061_(EquipmentSlot.HEAD, stack("apocalypsenow:hazmat_suit_helmet"));
        p.m_8061_(EquipmentSlot.CHEST, stack("apocalypsenow:hazmat_suit_chestplate"));
        p.m_8061_(EquipmentSlot.LEGS, stack("apocalypsenow:hazmat_suit_leggings"));
        // Three hazmat pieces do not protect. All four are needed.
        assertFalse(GasZone.protectedBreath(p, 2));
        p.m_8061_(EquipmentSlot.FEET, stack("apocalypsenow:hazmat_suit_boots"));
        assertTrue(GasZone.protectedBreath(p, 2));
        strip(p);
    }

    @Test
    void unprotectedBreathPoisonsAfterFiveSecondsAndHurtsAfterFifteen() {
        ServerPlayer p = Host.player();
        strip(p);
        p.m_8061_(EquipmentSlot.HEAD, stack("apocalypsenow:gas_mask_helmet_helmet"));
        // A masked player breathes safely and breathe returns 0.
        assertEquals(0, GasZone.breathe(p, 1));
        strip(p);
        p.m_21153_(20);
        // Five unmasked seconds bring the first effect but not the second.
        for (int s = 1; s <= 5; s++) GasZone.breathe(p, s);
        assertTrue(p.m_21023_(MobEffects.f_19604_));
        assertFalse(p.m_21023_(MobEffects.f_19614_));
        // By second 15 the second effect is present, but health is still 20. Second 16 returns 16
        // and takes 2 health.
        for (int s = 6; s <= 15; s++) GasZone.breathe(p, s);
        assertTrue(p.m_21023_(MobEffects.f_19614_));
        assertEquals(20, p.m_21223_());
        assertEquals(16, GasZone.breathe(p, 16));
        assertEquals(18, p.m_21223_());
        // Gas positions are packed longs. Feet at y 64 find gas one block below, but not two
        // below.
        assertTrue(GasZone.inGas(java.util.Set.of(new BlockPos(0, 63, 0).m_121878_()), new BlockPos(0, 64, 0)));
        assertFalse(GasZone.inGas(java.util.Set.of(new BlockPos(0, 62, 0).m_121878_()), new BlockPos(0, 64, 0)));
    }

    @Test
    void aFilterOnlyRefitsAWornMask() {
        strip(Host.player());
        // With the mask in the armour head slot, using the filter prints no refit message.
        String out = Host.run("/equip head apocalypsenow:gas_mask_helmet_helmet", "/equip mainhand apocalypsenow:breathingfiltermodule", "/useitem");
        assertFalse(out.contains("Fresh filter fitted."), out);
        strip(Host.player());
    }

    @Test
    void stealthHookPutsHuntersOnTheTrailOnlyWhenTheyCanSeeThePlayer() {
        // One zombie stands 20 blocks east of the player and one 40 blocks south.
        Host.run("/tp 1200 64 0", "/summon minecraft:zombie 1220.5 64 0.5", "/summon minecraft:zombie 1200.5 64 40.5");
        ServerPlayer p = Host.player();
        // Small boxes around each summon point pick out the two zombies.
        Mob near = p.m_9236_().m_6443_(Mob.class, new AABB(1219, 60, -1, 1222, 70, 2), m -> true).get(0);
        Mob far = p.m_9236_().m_6443_(Mob.class, new AABB(1199, 60, 39, 1202, 70, 42), m -> true).get(0);
        assertTrue(Bounties.perceives(near, p));
        assertFalse(StealthHook.onTrail(far, p));
        // A stone wall at x 1210 stands between the player and the near zombie, so it loses the
        // trail.
        Host.run("/fill 1210 60 -3 1210 72 3 minecraft:stone");
        assertFalse(StealthHook.onTrail(near, p));
    }
}
