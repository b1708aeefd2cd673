/*
 * Turns a hideout room into a nest whose pustule blocks spawn mobs. place converts 3 to 5 spaced
 * wall cells, and record stores their packed positions, the starting count and the first spawn
 * tick on the encounter. Each tick call, for every loaded nest, drops broken pustules from the
 * stored list and destroys the nest, with a reward, once none remain. Otherwise, while an eligible
 * player is within ACTIVE_RANGE, it plays effects and spawns a mob beside a random pustule at an
 * interval that grows as pustules are lost. The break listener only drops samples; it leaves the
 * stored list for tick to reconcile.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.NpcApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Zombie nest: room walls turn into pustules that spawn zombies while players are near, until all
 *  are broken. Each broken pustule drops a sample; clearing the nest grants reputation. */
final class ZombieNest {

    static final String TYPE = "zombie_nest";
    /**
     * Cap on living mobs tagged for this nest inside the search box, with infested ones excluded.
     * At 6 or more a due spawn is skipped, but the timer has already advanced.
     */
    static final int MAX_ALIVE = 6;
    /**
     * Used both as the player radius, compared squared (48 × 48 = 2304), and as the amount the mob
     * search box around the nest grows.
     */
    static final int ACTIVE_RANGE = 48;
    /**
     * Squared to 1024 for the distance check in destroyed.
     */
    static final int REWARD_RANGE = 32;

    /**
     * Reason ids passed with the reputation changes, one for each faction.
     */
    private static final ResourceLocation CLEARED_MILITARY = ApiSupport.id("nest_destroyed_military");
    private static final ResourceLocation CLEARED_HAVEN = ApiSupport.id("nest_destroyed_haven");

    /**
     * Keys inside the encounter's data compound, written by record and read back by pustules,
     * interval and tick.
     */
    private static final String PUSTULES = "Pustules";
    private static final String INITIAL = "Initial";
    private static final String NEXT_SPAWN = "NextSpawn";

    private ZombieNest() {}

    static BlockState pustule() {
        return Blocks.f_50451_.m_49966_();
    }

    // Recognized too, if data generated with the old pustule block.
    private static final BlockState LEGACY = ApiSupport.state(
            "dualhitboxzombies:flesh_block", Blocks.f_50016_.m_49966_());

    /**
     * Compares blocks, not full states, so any state of either block matches. The legacy branch is
     * skipped when LEGACY passes the m_60795_ test.
     */
    static boolean isPustule(BlockState state) {
        return state.m_60713_(pustule().m_60734_())
                || (!LEGACY.m_60795_() && state.m_60713_(LEGACY.m_60734_()));
    }

    /** Transforms from 3 to 5 room walls into pustules, and puts up to three cobwebs above open wall cells. */
    static List<BlockPos> place(ServerLevel level, BuildingHideout.Room room) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        BuildingHideout.Cells cells = BuildingHideout.cells(level, room);
        List<BlockPos> walls = new ArrayList<>(cells.walls());
        // Rooms with fewer than six wall cells are refused, and null here means the same as the
        // later failure: no nest.
        if (walls.size() < 6) return null;
        Collections.shuffle(walls, random);
        List<BlockPos> pustules = new ArrayList<>();
        // Goal is 3, 4 or 5.
        int goal = 3 + random.nextInt(3);
        for (BlockPos wall : walls) {
            if (pustules.size() == goal) break;
            // Walls that pass the 2.5 proximity test against an accepted pustule are skipped to
            // spread the pustules out, which can leave small rooms short of the goal.
            if (pustules.stream().anyMatch(p -> p.m_123314_(wall, 2.5))) continue;
            // A wall counts only if the block set reports success.
            if (!level.m_7731_(wall, pustule(), 3)) continue;
            pustules.add(wall.m_7949_());
        }
        // Fewer than three placed: those placed are rolled back with m_7471_, so a failed attempt
        // leaves no partial nest.
        if (pustules.size() < 3) {
            pustules.forEach(p -> level.m_7471_(p, false));
            return null;
        }

        // Up to three webs go above other shuffled walls that pass BuildingHideout.passable, and
        // pustule cells are never used.
        int webs = 0;
        for (BlockPos wall : walls) {
            if (webs == 3) break;
            if (pustules.contains(wall) || !BuildingHideout.passable(level, wall)) continue;
            BuildingHideout.put(level, wall.m_7494_(), Blocks.f_50033_.m_49966_());
            webs++;
        }
        return pustules;
    }

    /**
     * Run after a successful place. Setting NEXT_SPAWN to the current time makes the first spawn
     * due on the first tick that finds a player near.
     */
    static void record(EventData.Encounter nest, List<BlockPos> pustules, long time) {
        nest.data.m_128379_("Persistent", true);
        nest.data.m_128388_(PUSTULES, pustules.stream().mapToLong(BlockPos::m_121878_).toArray());
        nest.data.m_128405_(INITIAL, pustules.size());
        nest.data.m_128356_(NEXT_SPAWN, time);
    }

    static List<BlockPos> pustules(EventData.Encounter nest) {
        List<BlockPos> list = new ArrayList<>();
        for (long value : nest.data.m_128467_(PUSTULES)) list.add(BlockPos.m_122022_(value));
        return list;
    }

    /** Every broken pustule stretches the spawn interval by 150 ticks. */
    static int interval(int initial, int remaining) {
        // Example: 5 initial and 2 remaining gives 400 + 3 × 150 = 850 ticks, and tick adds up to
        // 199 random ticks on top.
        return 400 + (initial - remaining) * 150;
    }

    /** From day 20 on, one spawn in ten is a special infected. */
    static String spawnType(int day, ThreadLocalRandom random) {
        // nextFloat below 0.1 gives about one spawn in ten as a special from day 20 on; before
        // that, only the three common kinds appear.
        if (day >= 20 && random.nextFloat() < 0.1F) {
            String[] specials = {"undead_revamp2:theheavy", "undead_revamp2:bomber",
                    "undead_revamp2:thespitter", "undead_revamp2:thehunter"};
            return specials[random.nextInt(specials.length)];
        }
        // Each branch has a one-in-three chance; walkers are numbered 1 to 12 and runners 34 to
        // 41.
        return switch (random.nextInt(3)) {
            case 0 -> "minecraft:zombie";
            case 1 -> "apocalypsenow:walker_" + (1 + random.nextInt(12));
            default -> "apocalypsenow:runner_" + (34 + random.nextInt(8));
        };
    }

    static void tick(ServerLevel level, EventData data) {
        long now = level.m_46467_();
        // Iterates over a copy because destroyed removes nests from data.encounters during the
        // loop.
        for (EventData.Encounter nest : List.copyOf(data.encounters)) {
            // Nests whose own position fails the load check are skipped entirely for this call.
            if (!TYPE.equals(nest.type) || !level.m_46749_(nest.pos)) continue;
            Vec3 center = Vec3.m_82512_(nest.pos);

            List<BlockPos> alive = new ArrayList<>();
            for (BlockPos pustule : pustules(nest)) {
                if (!level.m_46749_(pustule)) {
                    // Keep in the list if only the chunk unloaded.
                } else if (isPustule(level.m_8055_(pustule))) {
                    // Legacy blocks are swapped for the current pustule block in place, so later
                    // checks see one block type.
                    if (!level.m_8055_(pustule).m_60713_(pustule().m_60734_()))
                        level.m_7731_(pustule, pustule(), 3); // imported flesh blocks
                } else {
                    // A cell that no longer holds a pustule is dropped from alive, which is how
                    // breaks reach the stored list.
                    continue;
                }
                alive.add(pustule);
            }
            // Writes back only when something was dropped; unloaded cells were kept, so they never
            // cause a write.
            if (alive.size() != pustules(nest).size()) {
                nest.data.m_128388_(PUSTULES, alive.stream().mapToLong(BlockPos::m_121878_).toArray());
                data.m_77762_();
            }
            // The nest ends only when no pustule survives, and unloaded ones still count as
            // surviving.
            if (alive.isEmpty()) {
                destroyed(level, data, nest);
                continue;
            }

            // InfestedZone runs only for nests that are still alive, before the player check, so
            // it runs even with no one near.
            InfestedZone.tick(level, nest);

            boolean near = level.m_6907_().stream().anyMatch(p -> !p.m_5833_()
                    && p.m_20238_(center) < ACTIVE_RANGE * ACTIVE_RANGE);
            if (!near) continue;

            ThreadLocalRandom random = ThreadLocalRandom.current();
            for (BlockPos pustule : alive) {
                level.m_8767_(ParticleTypes.f_175833_,
                        pustule.m_123341_() + 0.5, pustule.m_123342_() + 1.1, pustule.m_123343_() + 0.5,
                        6, 0.6, 0.4, 0.6, 0.0);
            }
            if (random.nextInt(4) == 0) {
                level.m_5594_(null, nest.pos, SoundEvents.f_12598_,
                        SoundSource.HOSTILE, 0.8F, 0.6F);
            }

            // Particles and sound play on every near call, but spawning waits for NEXT_SPAWN. The
            // timer moves forward before the cap and placement checks, so a skipped spawn still
            // waits a full interval.
            if (now < nest.data.m_128454_(NEXT_SPAWN)) continue;
            nest.data.m_128356_(NEXT_SPAWN, now + interval(nest.data.m_128451_(INITIAL), alive.size())
                    + random.nextInt(200));
            data.m_77762_();

            // Mobs carrying this nest's tag count toward MAX_ALIVE, but those also tagged infested
            // are left out of the count.
            String managed = "lazarusevents:" + nest.id;
            List<Mob> mine = level.m_6443_(Mob.class, new AABB(nest.pos).m_82400_(ACTIVE_RANGE),
                    mob -> mob.m_6084_() && mob.m_19880_().contains(managed)
                            && !mob.m_19880_().contains("lazarusevents:infested"));
            if (mine.size() >= MAX_ALIVE) continue;

            BlockPos source = alive.get(random.nextInt(alive.size()));
            BlockPos at = null;
            // Takes the first horizontal neighbour where both that cell and the one above pass
            // passable; if none does, this cycle spawns nothing.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos c = source.m_121945_(d);
                if (BuildingHideout.passable(level, c) && BuildingHideout.passable(level, c.m_7494_())) {
                    at = c;
                    break;
                }
            }
            if (at == null) continue;
            // Whole days of level time, so 500 000 ticks gives day 20.
            int day = (int) (level.m_46468_() / 24000L);
            // If the chosen type fails to spawn and returns null, a vanilla zombie is tried at the
            // same spot.
            if (GartelioEvents.spawn(level, at, spawnType(day, random), nest.id, false) == null) {
                GartelioEvents.spawn(level, at, "minecraft:zombie", nest.id, false);
            }
        }
    }

    /**
     * Each eligible player within REWARD_RANGE gets +2 with both factions and a message, and then
     * the nest is removed from data.
     */
    private static void destroyed(ServerLevel level, EventData data, EventData.Encounter nest) {
        Vec3 center = Vec3.m_82512_(nest.pos);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_() || player.m_20238_(center) > REWARD_RANGE * REWARD_RANGE) continue;
            NpcApi.adjustReputation(player, "military", 2, CLEARED_MILITARY, nest.id);
            NpcApi.adjustReputation(player, "haven", 2, CLEARED_HAVEN, nest.id);
            player.m_213846_(Component.m_237113_("The nest is dead. The Military and the Haven will hear of it.")
                    .m_130938_(s -> s.m_178520_(0xD4C068)));
        }
        data.remove(nest.id);
    }

    /** Breaking a nest pustule drops a sample. */
    static final class Listener {

        @SubscribeEvent
        public void pustuleBroken(BlockEvent.BreakEvent event) {
            // Server only. The packed position is checked against every nest's stored list, and
            // the first match drops one sample and returns, so one break gives at most one sample.
            // The stored list is not edited here; tick drops the entry once the block there no
            // longer passes isPustule.
            if (!(event.getLevel() instanceof ServerLevel level) || !isPustule(event.getState())) return;
            long packed = event.getPos().m_121878_();
            for (EventData.Encounter nest : EventData.get(level).encounters) {
                if (!TYPE.equals(nest.type)) continue;
                for (long value : nest.data.m_128467_(PUSTULES)) {
                    if (value != packed) continue;
                    Block.m_49840_(level, event.getPos(), new ItemStack(VaccineProject.SAMPLE.get()));
                    level.m_5594_(null, event.getPos(), SoundEvents.f_12388_, SoundSource.BLOCKS, 1.0F, 0.6F);
                    level.m_8767_(ParticleTypes.f_123753_,
                            event.getPos().m_123341_() + 0.5, event.getPos().m_123342_() + 0.5, event.getPos().m_123343_() + 0.5,
                            20, 0.4, 0.4, 0.4, 0.05);
                    return;
                }
            }
        }
    }
}
