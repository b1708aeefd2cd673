/*
 * Runs the infested zone around each zombie nest encounter. tick is given one nest and collects
 * the players within RADIUS of its centre. It warns each of them once per nest through an id list
 * kept in their persistent data, then tops up tagged extra zombies at spots that streetSpot picks
 * out of a chosen player's view. zoneAt maps a position to a covering nest, and the Listener's
 * right-click handler calls addBonus, which uses zoneAt and a block-entity flag so each unlooted
 * container in a zone gets one rolled item at most once.
 */
package com.gartelio.events;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * The infested zone around a zombie nest: players inside are warned once per nest, extra zombies spawn
 * out of their sight, and unlooted containers in the zone get a bonus item the first time one is used.
 */
final class InfestedZone {
    /**
     * Zone radius in blocks; every zone check compares a squared distance against RADIUS * RADIUS,
     * that is 4096.
     */
    static final int RADIUS = 64;
    /** Cap on the extra infested zombies alive around a nest, per player inside the zone. */
    static final int EXTRA_PER_PLAYER = 20;
    /**
     * Entity tag put on each extra zombie; tick counts live mobs carrying it to enforce the
     * per-player cap.
     */
    static final String EXTRA = "lazarusevents:infested";

    /**
     * Persistent-data key for the player's list of nest ids already warned about; warn keeps at
     * most 16 of them.
     */
    private static final String WARNED = "GartelioEventsInfestedWarned";
    /**
     * Block-entity persistent flag marking a container that has already had its bonus roll.
     */
    private static final String BONUS = "GartelioInfestedBonus";

    private InfestedZone() {}

    /** Warn the players inside a nest's zone and spawn extra zombies around them. */
    static void tick(ServerLevel level, EventData.Encounter nest) {
        Vec3 center = Vec3.m_82512_(nest.pos);
        List<ServerPlayer> inside = level.m_6907_().stream()
                .filter(player -> !player.m_5833_() && player.m_20238_(center) < RADIUS * RADIUS)
                .toList();
        // With no player in the zone, nothing is warned and nothing spawns.
        if (inside.isEmpty()) {
            return;
        }
        for (ServerPlayer player : inside) {
            warn(player, nest);
        }
        // Counts live mobs with the EXTRA tag in a box reaching RADIUS from the nest in every
        // direction. The box's corners lie outside the sphere used for players, so a few tagged
        // mobs just beyond the zone can count toward the cap.
        int extras = level.m_6443_(Mob.class, new AABB(nest.pos).m_82400_(RADIUS),
                mob -> mob.m_6084_() && mob.m_19880_().contains(EXTRA)).size();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Whole in-game days at 24000 ticks each, used by ZombieNest.spawnType to pick the zombie
        // type.
        int day = (int) (level.m_46468_() / 24000L);
        // At most three attempts per tick, and only while under the cap. For example, two players
        // give a cap of 40, so with 39 extras one zombie spawns and the loop ends. A null spot
        // still uses up an attempt.
        for (int i = 0; i < 3 && extras < inside.size() * EXTRA_PER_PLAYER; i++) {
            ServerPlayer near = inside.get(random.nextInt(inside.size()));
            BlockPos at = streetSpot(level, near, nest.pos);
            if (at == null) {
                continue;
            }
            var type = ZombieNest.spawnType(day, random);
            Entity mob = GartelioEvents.spawn(level, at, type, nest.id, false);
            // If the chosen type fails to spawn, a plain minecraft:zombie is tried at the same
            // spot.
            if (mob == null) {
                mob = GartelioEvents.spawn(level, at, "minecraft:zombie", nest.id, false);
            }
            if (mob != null) {
                // The tag makes later ticks count this mob toward the cap.
                mob.m_20049_(EXTRA);
                extras++;
            }
        }
    }

    /** A safe spot 24-40 blocks from the player, inside the zone and not in front of where the player looks. */
    static BlockPos streetSpot(ServerLevel level, ServerPlayer player, BlockPos nest) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Twelve random tries; returning null tells tick to skip this attempt.
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = random.nextDouble(Math.PI * 2);
            double distance = random.nextDouble(24.0, 40.0);
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
            // A null result from the chunk source at chunk coordinates x >> 4, z >> 4 skips the
            // spot.
            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
                continue;
            }
            BlockPos pos = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            // Rejects spots outside the zone sphere, more than 12 blocks above or below the
            // player, or failing GartelioEvents.safe.
            if (pos.m_123331_(nest) > RADIUS * RADIUS || Math.abs(pos.m_123342_() - player.m_146904_()) > 12
                    || !GartelioEvents.safe(level, pos)) {
                continue;
            }
            // Unit vector from the player's eye position to the spot centre. A dot product above
            // 0.2 with the look vector, meaning an angle under about 78 degrees, puts the spot in
            // front of the player, so it is skipped.
            Vec3 toward = Vec3.m_82512_(pos).m_82546_(player.m_146892_()).m_82541_();
            if (player.m_20154_().m_82526_(toward) > 0.2) {
                continue;
            }
            return pos;
        }
        return null;
    }

    /**
     * Tag type 8 asks for a list of string tags. A matching id returns silently; otherwise the id
     * is appended, the list is trimmed and stored, and the player gets a radio message with the
     * nest's direction plus a sound.
     */
    private static void warn(ServerPlayer player, EventData.Encounter nest) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        ListTag warned = persisted.m_128437_(WARNED, 8);
        String id = nest.id.toString();
        for (Tag entry : warned) {
            if (id.equals(entry.m_7916_())) {
                return;
            }
        }
        warned.add(StringTag.m_129297_(id));
        // The oldest entries go first, so after 16 other nests this one can be warned about again.
        while (warned.size() > 16) {
            warned.remove(0);
        }
        persisted.m_128365_(WARNED, warned);
        // Putting both tags back keeps them even when they were freshly created because the keys
        // were missing.
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        player.m_213846_(GartelioEvents.radioText("You are entering an infested area. The nest is somewhere "
                + FactionMissions.direction(player.m_20183_(), nest.pos) + ". Find it and burn it out", nest.pos));
        player.m_6330_(SoundEvents.f_12170_.m_203334_(), SoundSource.PLAYERS, 0.5F, 1.6F);
    }

    /** The zombie nest whose infested zone covers this position, if any. */
    static EventData.Encounter zoneAt(ServerLevel level, BlockPos pos) {
        // When zones overlap, the first zombie_nest in encounter list order wins.
        for (EventData.Encounter encounter : EventData.get(level).encounters) {
            if ("zombie_nest".equals(encounter.type) && encounter.pos.m_123331_(pos) <= RADIUS * RADIUS) {
                return encounter;
            }
        }
        return null;
    }

    /** Put one item from an airdrop loot table into an unlooted container inside an infested zone, once per container. */
    static boolean addBonus(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (!(blockEntity instanceof RandomizableContainerBlockEntity container)) {
            return false;
        }
        // Skips containers already flagged and those whose saved tag lacks a LootTable key, which
        // this code treats as already looted.
        if (blockEntity.getPersistentData().m_128471_(BONUS) || !blockEntity.m_187482_().m_128441_("LootTable")) {
            return false;
        }
        if (zoneAt(level, pos) == null) {
            return false;
        }
        // The flag is set before rolling, so a container that ends up with nothing (an empty roll
        // or no free slot) is never tried again.
        blockEntity.getPersistentData().m_128379_(BONUS, true);
        // Tier rises by one every 10 days and is capped at 5. Days 0 to 9 give tier 1, day 25
        // gives tier 3, and day 40 or later gives tier 5.
        int tier = Math.min(5, 1 + (int) (level.m_46468_() / 24000L) / 10);
        LootTable table = level.m_7654_().m_278653_().m_278676_(
                new ResourceLocation("dyairdrop", "chests/smallairdrop" + tier));
        List<ItemStack> rolled = table.m_287195_(new LootParams.Builder(level)
                .m_287286_(LootContextParams.f_81460_, Vec3.m_82512_(pos))
                .m_287235_(LootContextParamSets.f_81411_));
        if (rolled.isEmpty()) {
            return false;
        }
        // Scans from the last slot backward and fills the first empty one with one random item
        // from the roll; a full container returns false.
        for (int slot = container.m_6643_() - 1; slot >= 0; slot--) {
            if (container.m_8020_(slot).m_41619_()) {
                container.m_6836_(slot, rolled.get(ThreadLocalRandom.current().nextInt(rolled.size())));
                blockEntity.m_6596_();
                return true;
            }
        }
        return false;
    }

    /**
     * Every server-side block right-click tries addBonus, whose own checks reject non-containers,
     * flagged or looted containers and spots outside every zone. The event is left uncancelled.
     */
    static final class Listener {
        @SubscribeEvent
        public void infestedContainer(PlayerInteractEvent.RightClickBlock event) {
            if (event.getLevel() instanceof ServerLevel level) {
                InfestedZone.addBonus(level, event.getPos());
            }
        }
    }
}
