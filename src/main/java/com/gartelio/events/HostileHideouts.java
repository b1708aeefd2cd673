/*
 * Places and monitors hostile hideout encounters. place builds either a military scene or a cache
 * scene, spawns three or four guards tagged with the encounter id, and assigns each one GUARD_AREA
 * around the origin. is, radio and label map type strings to routing, broadcast text and display
 * names, covering HollowDen.TYPE and smuggler_den alongside the three local types. tick works in
 * two stages: an encounter is first seen with living, tagged, non-captive mobs while a player is
 * near and is recorded in SEEN_ALIVE; only a later tick with none left pays reputation, messages
 * the players, frees a den's prisoner and removes the encounter. SEEN_ALIVE is static memory only,
 * so after a restart occupants must be seen alive again before a clear counts.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.HostileGroups;
import com.gartelio.npcs.api.NpcApi;
import com.gartelio.npcs.api.ScenarioAssignment;
import com.gartelio.npcs.api.ScenarioOrder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class HostileHideouts {

    static final String DESERTER_CAMP = "deserter_camp";
    static final String GANG_HIDEOUT = "gang_hideout";
    static final String GANG_BUILDING = "gang_building_hideout";
    /**
     * Assignment owner shared with HollowDen, so clearAssignment and the guard assignments match.
     */
    static final ResourceLocation OWNER = ApiSupport.id("hostile_hideout");
    private static final ResourceLocation CLEARED = ApiSupport.id("hideout_cleared");
    private static final long GUARD_TICKS = 168000L;
    /**
     * Ids of encounters whose occupants have been seen alive; an id is added while occupants live
     * and removed on the clearing tick.
     */
    private static final Set<UUID> SEEN_ALIVE = new HashSet<>();

    private HostileHideouts() {
    }

    /**
     * Accepts exactly five types, including the den type and smuggler_den, which place does not
     * build in this class.
     */
    static boolean is(String type) {
        return DESERTER_CAMP.equals(type) || GANG_HIDEOUT.equals(type) || GANG_BUILDING.equals(type)
                || HollowDen.TYPE.equals(type) || "smuggler_den".equals(type);
    }

    /**
     * The first weight depends on the decline and collapse days, the other two switch on at day 6;
     * for example, day 12 with decline 5 and collapse 10 gives {1.5, 2.0, 2.0}, and day 4 gives
     * all zeros.
     */
    static double[] weights(int day, int declineDay, int collapseDay) {
        double gangs = day < declineDay ? 0.0 : day < collapseDay ? 1.0 : 1.5;
        return new double[]{gangs, day >= 6 ? 2.0 : 0.0, day >= 6 ? 2.0 : 0.0};
    }

    static boolean place(ServerLevel level, BlockPos pos, String type, int rotation, int tier, UUID id) {
        List<Mob> guard = new ArrayList<>();
        // Three or four guards; points below has four entries, so the index stays in range.
        int count = 3 + ThreadLocalRandom.current().nextInt(2);
        if (DESERTER_CAMP.equals(type)) {
            if (!EncounterScenery.build(level, pos, "military", rotation)) {
                return false;
            }
            GartelioEvents.stockCheckpoint(level, pos, rotation, tier, true);
            int[][] points = {{5, 9}, {10, 9}, {15, 4}, {17, 4}};
            for (int i = 0; i < count; i++) {
                BlockPos at = EncounterScenery.militaryPosition(pos, rotation, points[i][0], 1, points[i][1]);
                // Even indices use one soldier model and odd indices the other.
                if (GartelioEvents.spawn(level, at, i % 2 == 0 ? "apocalypsenow:soldiers" : "apocalypsenow:soldiers_02", id, true) instanceof Mob mob) {
                    guard.add(mob);
                }
            }
            MilitaryCollapse.log(level, pos, rotation, HostileLore.note("deserter", ThreadLocalRandom.current().nextInt(5)));
        } else {
            if (!EncounterScenery.build(level, pos, "cache", rotation)) {
                return false;
            }
            // Only when the block entity is a container with at least one slot does its last slot
            // get the lore patch.
            if (level.m_7702_(pos) instanceof Container stash && stash.m_6643_() > 0) {
                stash.m_6836_(stash.m_6643_() - 1, HostileLore.patch(level, pos));
            }
            // Looters fill a two-wide grid from this offset: i % 2 and i / 2 give (0,0), (1,0),
            // (0,1), (1,1).
            BlockPos actors = EncounterScenery.offset(pos, rotation, 4, 1);
            for (int i = 0; i < count; i++) {
                if (GartelioEvents.spawn(level, actors.m_7918_(i % 2, 0, i / 2), "apocalypsenow:looter_" + (1 + ThreadLocalRandom.current().nextInt(5)), id, true) instanceof Mob mob) {
                    guard.add(mob);
                }
            }
        }
        // With no guard spawned, tick could never see occupants alive, so the placement fails.
        if (guard.isEmpty()) {
            return false;
        }
        for (Mob mob : guard) {
            ApiSupport.log("hideout guard", NpcApi.assign(mob, new ScenarioAssignment(
                    OWNER, id, ScenarioOrder.GUARD_AREA,
                    GlobalPos.m_122643_(level.m_46472_(), pos),
                    null, 10, GUARD_TICKS, 4)));
            // Only deserters are additionally armed.
            if (DESERTER_CAMP.equals(type)) {
                NpcApi.armScenarioActor(mob, OWNER, id);
            }
        }
        return true;
    }

    /**
     * The fallback text serves both gang types, distinguished only by "inside a building" versus
     * "at their stash".
     */
    static String radio(ServerLevel level, BlockPos pos, String type) {
        if (DESERTER_CAMP.equals(type)) {
            return "Intercepted on an old military channel: deserters arguing over rations at a camp";
        }
        if (HollowDen.TYPE.equals(type)) {
            return "Haven calling: another one of ours didn't come back tonight. Candles were seen in a building";
        }
        if ("smuggler_den".equals(type)) {
            return "Intercepted chatter: the " + HostileGroups.gang(level, pos) + " are moving goods through the sewers";
        }
        return "Intercepted chatter: the " + HostileGroups.gang(level, pos)
                + " are holed up " + (GANG_BUILDING.equals(type) ? "inside a building" : "at their stash");
    }

    /**
     * GANG_HIDEOUT, GANG_BUILDING and any unknown type all fall through to "gang hideout".
     */
    static String label(String type) {
        return DESERTER_CAMP.equals(type) ? "deserter camp"
                : HollowDen.TYPE.equals(type) ? "Hollow den"
                : "smuggler_den".equals(type) ? "smuggler den" : "gang hideout";
    }

    static void tick(ServerLevel level, EventData data) {
        // Iterates a copy because data.remove is called inside the loop.
        for (EventData.Encounter encounter : List.copyOf(data.encounters)) {
            if (!is(encounter.type) || !level.m_46749_(encounter.pos)) {
                continue;
            }
            Vec3 center = Vec3.m_82512_(encounter.pos);
            // Only players that fail m_5833_ and fall under the 1024 threshold count; they are
            // both the witnesses and the reward recipients.
            List<ServerPlayer> present = level.m_6907_().stream()
                    .filter(player -> !player.m_5833_() && player.m_20238_(center) < 1024.0).toList();
            if (present.isEmpty()) {
                continue; // only judged while a player is nearby
            }
            String tag = "lazarusevents:" + encounter.id;
            // captives are not the hostile occupants whose clearance ends the clock
            int alive = level.m_6443_(Mob.class, new AABB(encounter.pos).m_82400_(40.0),
                    mob -> mob.m_6084_() && mob.m_19880_().contains(tag)
                            && !mob.m_19880_().contains(HollowDen.CAPTIVE)).size();
            // Any living occupant marks the encounter as seen and postpones the clear.
            if (alive > 0) {
                SEEN_ALIVE.add(encounter.id);
                continue;
            }
            // An empty area counts as cleared only if occupants were seen alive earlier, so a
            // never-observed encounter does not pay out.
            if (!SEEN_ALIVE.remove(encounter.id)) {
                continue;
            }
            // Deserters pay military reputation, dens pay haven reputation, and every other
            // hideout pays the wardens' political reputation, 2 points each.
            boolean military = DESERTER_CAMP.equals(encounter.type);
            boolean den = HollowDen.TYPE.equals(encounter.type);
            for (ServerPlayer player : present) {
                if (military) {
                    NpcApi.adjustReputation(player, "military", 2, CLEARED, encounter.id);
                } else if (den) {
                    NpcApi.adjustReputation(player, "haven", 2, CLEARED, encounter.id);
                } else {
                    NpcApi.adjustPoliticalReputation(player, "wardens", 2, CLEARED, encounter.id);
                }
                player.m_213846_(Component.m_237113_(
                        (military ? "Deserter camp" : den ? "Hollow den" : "Gang hideout") + " cleared. "
                        + (military ? "The military" : den ? "The Haven" : "The Wardens") + " will hear of it.")
                        .m_130938_(style -> style.m_178520_(0xD4C068)));
            }
            // The first present player is named as rescuer, although every present player received
            // the reward.
            if (den) {
                HollowDen.free(level, encounter.pos, encounter.id, present.get(0));
            }
            // Removing the encounter ends tracking, so the reward cannot repeat.
            data.remove(encounter.id);
        }
    }
}
