/*
 * Holds fixed base layouts for three survivor factions and looks them up by faction and base model
 * number. Small factory methods build Slot rows, and Layout records group those slots with a
 * template id, size, anchor and marker cells. Each Profile pairs a legacy and a current layout and
 * validates both against NpcFactions and the layout bounds when the static PROFILES list is built.
 * Callers go through profile, factions or layout, and Layout converts template cells into world
 * positions relative to an anchor block.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.NpcFactions;
import com.gartelio.npcs.api.ai.NightDuty;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** Base layouts and slot rosters per survivor faction. */
final class BaseRoster {
    /**
     * Upper bound on slots per layout, checked for both layouts of every Profile; the largest
     * rosters here (ROVERS_V2, WARDENS_V2, HAVEN) have exactly 10.
     */
    static final int MAX_CAPACITY = 10;
    /** Models up to 1 use a profile's legacy layout; later models use the current layout. */
    static final int CURRENT_MODEL = 2;

    private BaseRoster() {}

    enum Duty { WAIT, SENTRY, PATROL }

    /**
     * {@code post} holds the dwell cell for WAIT slots and the stand point for SENTRY; {@code activities} is
     * the activity / walk cycle (a single stand point for a sentry); {@code bed} is only used with
     * {@link NightDuty#SLEEP}.
     */
    record Slot(String id, String profession, int[] post, Duty duty, int[][] route, int[][] activities, NightDuty night, int[] bed) {
        /**
         * True for both SENTRY and PATROL, so scouts made by watch() count as guards through their
         * duty even though their profession is not "guard".
         */
        boolean guard() { return duty != Duty.WAIT; }
    }

    /** {@code shelter}, each {@code defensePosts} cell and the {@code anchorX/anchorZ} anchor are relative template cells. */
    record Layout(ResourceLocation template, int width, int depth, int height, int anchorX, int anchorZ, Slot[] slots,
                  int[] depot, int[][] barrels, int[] shelter, int[][] defensePosts) {
        /** Without home markers: shelter and the single defense post default to the anchor cell. */
        Layout(ResourceLocation template, int width, int depth, int height, int anchorX, int anchorZ,
               Slot[] slots, int[] depot, int[][] barrels) {
            // Both marker arrays hold the anchor cell, so valid() checks them with the same bounds
            // as explicit markers; both V1 layouts use this form.
            this(template, width, depth, height, anchorX, anchorZ, slots, depot, barrels,
                    new int[] {anchorX, anchorZ}, new int[][] {{anchorX, anchorZ}});
        }

        /** Template origin for the given anchor position, one block below it. */
        BlockPos start(BlockPos centre) {
            // Shifts by the negative anchor offset; e.g. ROVERS_V2 (anchor 11,10) with centre
            // (100,64,200) gives origin (89,63,190).
            return centre.m_7918_(-anchorX, -1, -anchorZ);
        }

        BlockPos at(BlockPos centre, int[] cell) {
            // Keeps centre's y; e.g. for ROVERS_V2 the depot cell {2,9} lands at centre plus (-9,
            // 0, -1).
            return centre.m_7918_(cell[0] - anchorX, 0, cell[1] - anchorZ);
        }

        /**
         * Linear scan by slot id; returns -1 when absent and the first match if ids repeat.
         */
        int index(String slot) {
            for (int i = 0; i < slots.length; i++) if (slots[i].id().equals(slot)) return i;
            return -1;
        }
    }

    /**
     * Dwell slot whose activity cycle is its post, the cell at x+1 and the cell at z+1; at night
     * it shelters.
     */
    private static Slot waits(String id, String profession, int x, int z) {
        return new Slot(id, profession, new int[] {x, z}, Duty.WAIT, null,
                new int[][] {{x, z}, {x + 1, z}, {x, z + 1}}, NightDuty.SHELTER, null);
    }

    /**
     * Copies every field of the given slot but switches night duty to SLEEP with the given bed,
     * which valid() then requires to lie inside the layout.
     */
    private static Slot sleep(Slot slot, int bedX, int bedZ) {
        return new Slot(slot.id(), slot.profession(), slot.post(), slot.duty(), slot.route(), slot.activities(),
                NightDuty.SLEEP, new int[] {bedX, bedZ});
    }
    private static Slot sentry(String id, int x, int z) {
        return new Slot(id, "guard", new int[] {x, z}, Duty.SENTRY, null, new int[][] {{x, z}}, NightDuty.WATCH, null);
    }

    /**
     * Same shape as sentry() but with a caller-chosen profession.
     */
    private static Slot watch(String id, String profession, int x, int z) {
        return new Slot(id, profession, new int[] {x, z}, Duty.SENTRY, null, new int[][] {{x, z}}, NightDuty.WATCH, null);
    }

    /**
     * Visitor slot with profession "none" that alternates between its post and the cell at z+1.
     */
    private static Slot guest(String id, int x, int z) {
        return new Slot(id, "none", new int[] {x, z}, Duty.WAIT, null, new int[][] {{x, z}, {x, z + 1}}, NightDuty.SHELTER, null);
    }

    /**
     * The same route array serves as both route and activity cycle, so valid() bounds-checks the
     * route through activities; every call here passes the route's first point as the post.
     */
    private static Slot patrol(String id, int x, int z, int[][] route) {
        return new Slot(id, "guard", new int[] {x, z}, Duty.PATROL, route, route, NightDuty.WATCH, null);
    }

    /**
     * Uses the short constructor, so shelter and the single defense post sit on the anchor cell
     * (7,6).
     */
    private static final Layout ROVERS_V1 = new Layout(ApiSupport.id("rovers_base"), 14, 12, 5, 7, 6, new Slot[] {
            waits("leader", "leader", 6, 4),
            patrol("guard_a", 4, 4, new int[][] {{4, 4}, {4, 6}, {6, 8}, {6, 4}}),
            patrol("guard_b", 9, 4, new int[][] {{9, 4}, {9, 6}, {7, 8}, {7, 4}}),
            waits("armorer", "armorer", 5, 8),
            waits("trader", "trader", 9, 8)
    }, new int[] {6, 1}, new int[][] {{6, 1}, {7, 1}, {4, 6}, {11, 6}});

    private static final Layout WARDENS_V1 = new Layout(ApiSupport.id("wardens_base"), 15, 13, 6, 7, 6, new Slot[] {
            waits("leader", "leader", 5, 3),
            patrol("guard_a", 4, 3, new int[][] {{4, 3}, {5, 4}, {6, 3}, {5, 2}}),
            patrol("guard_b", 10, 3, new int[][] {{10, 3}, {9, 4}, {8, 3}, {9, 2}}),
            waits("armorer", "armorer", 5, 7),
            waits("trader", "trader", 9, 7)
    }, new int[] {5, 8}, new int[][] {{5, 8}, {6, 8}});

    // --- Current layouts: beds, sentries, shelter and defense posts --------------------------------------
    private static final Layout ROVERS_V2 = new Layout(ApiSupport.id("rovers_camp"), 23, 21, 8, 11, 10, new Slot[] {
            sleep(waits("leader", "leader", 7, 4), 5, 3),
            patrol("guard_a", 11, 18, new int[][] {{11, 18}, {8, 15}, {11, 13}, {14, 16}}),
            patrol("guard_b", 14, 7, new int[][] {{14, 7}, {21, 7}, {21, 12}, {14, 12}}),
            sleep(waits("armorer", "armorer", 4, 16), 16, 3),
            waits("trader", "trader", 18, 16),
            sentry("guard_c", 19, 11),
            waits("trader_b", "trader", 20, 16),
            sleep(waits("medic", "medic", 18, 4), 16, 5),
            watch("scout_a", "expedition_soldier", 8, 10),
            watch("scout_b", "expedition_soldier", 15, 10)
    }, new int[] {2, 9}, new int[][] {{2, 9}, {4, 4}, {16, 14}, {20, 14}, {19, 19}}, new int[] {18, 4},
            new int[][] {{11, 18}, {19, 11}});

    private static final Layout WARDENS_V2 = new Layout(ApiSupport.id("wardens_fort"), 25, 23, 9, 12, 11, new Slot[] {
            sleep(waits("leader", "leader", 12, 3), 14, 3),
            patrol("guard_a", 12, 19, new int[][] {{12, 19}, {6, 17}, {12, 15}, {18, 17}}),
            patrol("guard_b", 12, 8, new int[][] {{12, 8}, {16, 11}, {12, 15}, {8, 11}}),
            sleep(waits("armorer", "armorer", 20, 3), 2, 3),
            waits("trader", "trader", 21, 12),
            sentry("guard_c", 9, 19),
            sentry("guard_d", 15, 19),
            sleep(waits("medic", "medic", 4, 4), 6, 3),
            watch("scout_a", "expedition_soldier", 9, 8),
            watch("scout_b", "expedition_soldier", 15, 8)
    }, new int[] {2, 12}, new int[][] {{2, 12}, {10, 5}, {18, 11}, {23, 14}}, new int[] {5, 4},
            new int[][] {{12, 19}, {12, 8}});

    /**
     * No legacy variant exists; its Profile passes null, so every model number resolves to this
     * layout.
     */
    private static final Layout HAVEN = new Layout(ApiSupport.id("haven_refuge"), 21, 19, 6, 10, 9, new Slot[] {
            sleep(waits("leader", "leader", 5, 4), 3, 4),
            patrol("guard_a", 10, 14, new int[][] {{10, 14}, {3, 16}, {10, 16}, {18, 8}}),
            sentry("guard_b", 10, 16),
            waits("trader", "trader", 16, 16),
            waits("medic", "medic", 15, 11),
            sleep(waits("medic_b", "medic", 16, 12), 14, 4),
            sleep(guest("guest_a", 9, 7), 17, 4), guest("guest_b", 11, 7),
            guest("guest_c", 9, 11), guest("guest_d", 11, 11)
    }, new int[] {6, 5}, new int[][] {{6, 5}, {14, 15}, {18, 15}, {16, 3}}, new int[] {15, 4},
            new int[][] {{10, 16}, {10, 14}});

    /**
     * One profile row per survivor faction. A missing {@code legacy} layout falls back to {@code current}.
     */
    record Profile(String faction, Layout legacy, Layout current, int bread) {
        /**
         * Runs for each PROFILES entry during class initialisation, so an unsuitable faction, an
         * oversized roster or an out-of-bounds cell makes the whole class fail to load.
         */
        Profile {
            // Replacing null before the checks lets legacy.slots() below run without a null test
            // and keeps layout(model) from returning null.
            if (legacy == null) legacy = current;
            var definition = NpcFactions.get(faction);
            // Rejects factions that NpcFactions does not know or that lack professions or survivor
            // variants, rosters over MAX_CAPACITY and layouts failing valid(); a null current
            // throws NullPointerException here.
            if (definition == null || !definition.professions() || definition.survivorVariants().isEmpty()
                    || legacy.slots().length > MAX_CAPACITY || current.slots().length > MAX_CAPACITY
                    || !valid(legacy) || !valid(current)) {
                throw new IllegalArgumentException("Invalid base profile for " + faction);
            }
        }

        Layout layout(int model) {
            // Models 1 and below pick legacy and 2 and above pick current, so CURRENT_MODEL always
            // selects current.
            return model <= 1 ? legacy : current;
        }
    }

    /**
     * Checks the shelter, each defense post, each slot's post and activity points, at least one
     * activity per slot, and the bed of SLEEP slots; depot and barrels are not checked.
     */
    private static boolean valid(Layout layout) {
        if (!inside(layout, layout.shelter())) return false;
        for (int[] post : layout.defensePosts()) if (!inside(layout, post)) return false;
        for (Slot slot : layout.slots()) {
            if (!inside(layout, slot.post()) || slot.activities().length == 0
                    || slot.night() == NightDuty.SLEEP && (slot.bed() == null || !inside(layout, slot.bed()))) return false;
            for (int[] point : slot.activities()) if (!inside(layout, point)) return false;
        }
        return true;
    }

    private static boolean inside(Layout layout, int[] cell) {
        // Null or wrong-length cells fail; bounds are half-open, e.g. ROVERS_V2 (23 by 21) accepts
        // x 0..22 and z 0..20, so guard_b's {21,12} passes.
        return cell != null && cell.length == 2
                && cell[0] >= 0 && cell[0] < layout.width() && cell[1] >= 0 && cell[1] < layout.depth();
    }

    private static final List<Profile> PROFILES = List.of(
            new Profile("rovers", ROVERS_V1, ROVERS_V2, 3),
            new Profile("wardens", WARDENS_V1, WARDENS_V2, 2),
            new Profile("haven", null, HAVEN, 4)
    );
    /**
     * toUnmodifiableMap throws on a duplicate key, so each faction may appear only once in
     * PROFILES.
     */
    private static final Map<String, Profile> BY_ID = PROFILES.stream()
            .collect(Collectors.toUnmodifiableMap(Profile::faction, profile -> profile));
    private static final List<String> FACTIONS = PROFILES.stream().map(Profile::faction).toList();

    static List<String> factions() { return FACTIONS; }

    /**
     * Gives null for an unknown faction; layout() throws instead.
     */
    static Profile profile(String faction) { return BY_ID.get(faction); }

    static Layout layout(String faction, int model) {
        Profile profile = profile(faction);
        if (profile == null) throw new IllegalArgumentException("No base profile for faction " + faction);
        return profile.layout(model);
    }

    /**
     * A base recorded with model 1 resolves to its faction's legacy layout and one with model 2 to
     * the current layout.
     */
    static Layout layout(FactionBaseData.Base base) {
        return layout(base.faction, base.model);
    }
}
