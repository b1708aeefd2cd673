/*
 * Runs gas-filled underground events: it picks an enclosed space near a player, plants a loot
 * barrel there, and stores the space's cells, exits and expiry in the encounter's data. Once a
 * second a server-tick listener spawns particles and sound in each live gas encounter. It applies
 * escalating harm to unprotected players standing in its cells, and makes affected NPCs take
 * damage and walk to the nearest exit. Exposure counts live in a shared static map that breathe()
 * grows, protection clears, and each pass prunes. A second listener lets a filter item restore a
 * worn gas mask's durability.
 */
package com.gartelio.events;

import com.gartelio.npcs.api.NpcApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

final class GasZone {
    static final String TYPE = "infection_zone";
    static final long DURATION = 48000L;
    static final int MAX_CELLS = 400;
    static final int REACH = 20;
    static final TagKey<Item> GAS_MASKS = TagKey.m_203882_(Registries.f_256913_, ApiSupport.id("gas_masks"));
    static final TagKey<Item> HAZMAT = TagKey.m_203882_(Registries.f_256913_, ApiSupport.id("hazmat"));
    static final ResourceLocation FILTER = new ResourceLocation("apocalypsenow", "breathingfiltermodule");
    private static final String CELLS = "Cells";
    private static final String EXITS = "Exits";
    private static final String EXPIRES = "Expires";
    /**
     * Consecutive gassed seconds per player UUID; cleared when a breath is protected and trimmed
     * each listener pass to players exposed in that pass.
     */
    private static final Map<UUID, Integer> EXPOSURE = new HashMap<>();

    private GasZone() {}

    /**
     * Caps any measured space at MAX_CELLS cells and REACH blocks of search so gas volumes stay
     * bounded.
     */
    static BuildingHideout.Room space(ServerLevel level, BlockPos start) {
        return BuildingHideout.room(level, start, MAX_CELLS, REACH);
    }

    /**
     * Re-measures an already found room from its center with this class's limits; a null room
     * passes through as null.
     */
    static BuildingHideout.Room space(ServerLevel level, BuildingHideout.Room room) {
        return room == null ? null : space(level, room.center());
    }

    static BuildingHideout.Room find(ServerLevel level, ServerPlayer player, EventData data) {
        var random = ThreadLocalRandom.current();
        // A 60% roll tries a sewer site first; on a miss or no sewer, random underground spaces
        // are tried.
        if (random.nextDouble() < 0.6) {
            var sewer = CityWorldSites.findSewer(level, player, data, MAX_CELLS, REACH);
            if (sewer != null) return sewer;
        }
        for (int attempt = 0; attempt < 64; attempt++) {
            double angle = random.nextDouble(Math.PI * 2.0);
            // Candidates lie in a ring 30 to 80 blocks from the player, so the gas never starts on
            // top of them.
            double distance = random.nextDouble(30.0, 80.0);
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
            // Columns whose chunk is not currently available are skipped rather than loaded.
            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) continue;
            int surface = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // scan downward below the surface for an enclosed space
            for (int y = surface - 4; y > Math.max(level.m_141937_() + 1, surface - 32); y--) {
                BlockPos candidate = new BlockPos(x, y, z);
                BuildingHideout.Room room = space(level, candidate);
                if (room == null) continue;
                // reject spaces next to other events or within 24 blocks of the player
                if (data.near(room.center()) || player.m_20238_(Vec3.m_82512_(room.center())) < 576.0) break;
                return room;
            }
        }
        // After 64 failed columns, falls back to a building hideout, re-measured with gas limits;
        // may return null.
        return space(level, BuildingHideout.find(level, player, data));
    }

    static boolean place(ServerLevel level, BuildingHideout.Room room) {
        return medicalReward(level, room, "infection_medical");
    }

    static boolean placeMetro(ServerLevel level, BuildingHideout.Room room) {
        return medicalReward(level, room, "metro_medical");
    }

    private static boolean medicalReward(ServerLevel level, BuildingHideout.Room room, String prefix) {
        // Tier grows by one every ten full 24000-tick days and is capped at 5; days 0 to 9 give
        // tier 1, day 25 gives 3, day 40 and later give 5.
        int tier = Math.min(5, 1 + (int) (level.m_46468_() / 24000L) / 10);
        var loot = ApiSupport.id("chests/" + prefix + tier);
        // A missing loot table resolves to the empty table, so no barrel is placed and placement
        // reports failure.
        if (level.m_7654_().m_278653_().m_278676_(loot) == LootTable.f_79105_) return false;
        BlockPos at = barrel(level, room, loot);
        if (at == null || !(level.m_7702_(at) instanceof RandomizableContainerBlockEntity barrel)) return false;
        return true;
    }

    static BlockPos barrel(ServerLevel level, BuildingHideout.Room room, String loot) {
        return barrel(level, room, new ResourceLocation("dyairdrop", "chests/" + loot));
    }

    /**
     * Returns the barrel position, or null when the room has no wall cells or the block could not
     * be set.
     */
    private static BlockPos barrel(ServerLevel level, BuildingHideout.Room room, ResourceLocation loot) {
        BuildingHideout.Cells cells = BuildingHideout.cells(level, room);
        if (cells.walls().isEmpty()) return null;
        // place the barrel at the wall cell farthest from any opening
        BlockPos at = cells.walls().get(0);
        double farthest = -1.0;
        for (BlockPos wall : cells.walls()) {
            // Each wall's score is its distance to its nearest opening; with no openings every
            // score is MAX_VALUE and the first wall is kept.
            double exit = room.openings().stream().mapToDouble(wall::m_123331_).min().orElse(Double.MAX_VALUE);
            if (exit > farthest) { farthest = exit; at = wall; }
        }
        // Flag 3 both notifies neighbours and sends the change to clients.
        if (!level.m_7731_(at, Blocks.f_50618_.m_49966_(), 3)) return null;
        if (level.m_7702_(at) instanceof RandomizableContainerBlockEntity barrel
                && level.m_7654_().m_278653_().m_278676_(loot) != LootTable.f_79105_) {
            barrel.m_59626_(loot, ThreadLocalRandom.current().nextLong());
        }
        return at;
    }

    /**
     * Three encounter types share the gas behaviour; the tick listener ignores every other type.
     */
    static boolean gassed(String type) {
        return TYPE.equals(type) || "military_quarantine".equals(type) || "metro_gas".equals(type);
    }

    static void record(EventData.Encounter encounter, BuildingHideout.Room room, long now) {
        // Cells and exits are stored as packed block positions, the same longs cells() and choke()
        // unpack later.
        encounter.data.m_128388_(CELLS, room.cells().stream().mapToLong(BlockPos::m_121878_).toArray());
        encounter.data.m_128388_(EXITS, room.openings().stream().mapToLong(BlockPos::m_121878_).toArray());
        // DURATION is 48000 ticks, two full in-game days after creation.
        encounter.data.m_128356_(EXPIRES, now + DURATION);
    }

    static boolean inGas(Set<Long> cells, BlockPos feet) {
        // Counts both the feet block and the block beneath, so standing on top of a gas cell still
        // exposes the entity.
        return cells.contains(feet.m_121878_()) || cells.contains(feet.m_7495_().m_121878_());
    }

    static boolean hazmat(ServerPlayer player) {
        for (var slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            // Every one of the four armour slots must carry the hazmat tag; one missing piece
            // gives no protection.
            if (!player.m_6844_(slot).m_204117_(HAZMAT)) return false;
        }
        return true;
    }

    static ItemStack mask(ServerPlayer player) {
        ItemStack head = player.m_6844_(EquipmentSlot.HEAD);
        if (head.m_204117_(GAS_MASKS)) return head;
        // A gas mask in the head slot wins; otherwise the curios slots are searched only when that
        // mod is loaded, else the empty stack.
        return ModList.get().isLoaded("curios") ? GasCurios.mask(player) : ItemStack.f_41583_;
    }

    static boolean masked(ServerPlayer player) {
        return !mask(player).m_41619_();
    }

    /**
     * second is the level time in whole seconds, used only to pace mask wear.
     */
    static int breathe(ServerPlayer player, long second) {
        if (protectedBreath(player, second)) {
            EXPOSURE.remove(player.m_20148_());
            return 0;
        }
        // Example: the sixth unprotected call returns 6 and adds the stronger effect, the
        // sixteenth starts 2 damage per call, and calls 10, 20, 30 each roll 25% for infection.
        int seconds = EXPOSURE.merge(player.m_20148_(), 1, Integer::sum);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 120, 0, false, false));
        // The sound plays on seconds 1, 4, 7 and so on, not every call.
        if (seconds % 3 == 1) player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12324_,
                SoundSource.PLAYERS, 0.6F, 0.8F);
        if (seconds > 5) player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 60, 0));
        if (seconds > 15) player.m_6469_(player.m_269291_().m_269425_(), 2.0F);
        if (seconds % 10 == 0 && ThreadLocalRandom.current().nextFloat() < 0.25F) {
            MobEffect infected = ForgeRegistries.MOB_EFFECTS.getValue(VaccineProject.INFECTED);
            // An existing infection is never refreshed, so its 12000-tick duration is not extended
            // by further exposure.
            if (infected != null && !player.m_21023_(infected)) {
                player.m_7292_(new MobEffectInstance(infected, 12000, 0));
            }
        }
        return seconds;
    }

    static boolean protectedBreath(ServerPlayer player, long second) {
        if (hazmat(player)) return true;
        ItemStack mask = mask(player);
        if (mask.m_41619_()) return false;
        // Masks lose one durability on even seconds only, halving wear; the callback handles the
        // mask breaking in the head slot.
        if (second % 2L == 0L && mask.m_41763_()) {
            mask.m_41622_(1, player, wearer -> wearer.m_21166_(EquipmentSlot.HEAD));
        }
        return true;
    }

    static void choke(Mob npc, EventData.Encounter encounter) {
        // NPCs are protected only by a tagged mask on the head; curios and hazmat are not checked
        // for them.
        if (npc.m_6844_(EquipmentSlot.HEAD).m_204117_(GAS_MASKS)) return;
        npc.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 60, 0));
        npc.m_6469_(npc.m_269291_().m_269425_(), 1.0F);
        // Picks the stored exit nearest the NPC by squared distance.
        BlockPos out = Arrays.stream(encounter.data.m_128467_(EXITS))
                .mapToObj(BlockPos::m_122022_).min(Comparator.comparingDouble(npc.m_20183_()::m_123331_))
                .orElse(null);
        // without known exits, flee 16 blocks directly away from the encounter
        if (out == null) out = BlockPos.m_274446_(npc.m_20182_()
                .m_82549_(npc.m_20182_().m_82546_(Vec3.m_82512_(encounter.pos)).m_82541_().m_82490_(16.0)));
        // Adding 0.5 aims at the block's center; 1.3 is the movement speed passed to navigation.
        npc.m_21573_().m_26519_(out.m_123341_() + 0.5, out.m_123342_(), out.m_123343_() + 0.5, 1.3);
    }

    static Set<Long> cells(EventData.Encounter encounter) {
        Set<Long> set = new HashSet<>();
        for (long packed : encounter.data.m_128467_(CELLS)) set.add(packed);
        return set;
    }

    static final class Listener {
        @SubscribeEvent
        public void gasTick(TickEvent.ServerTickEvent event) {
            // Runs at the end of one tick in every 20, offset by 3, so the body executes once per
            // second.
            if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 3) return;
            ServerLevel level = event.getServer().m_129783_();
            EventData data = EventData.get(level);
            long now = level.m_46467_();
            Set<UUID> exposed = new HashSet<>();
            // Iterates a copy because expired encounters are removed from data.encounters inside
            // the loop.
            for (EventData.Encounter encounter : List.copyOf(data.encounters)) {
                if (!gassed(encounter.type)) continue;
                if (now >= encounter.data.m_128454_(EXPIRES)) {
                    GartelioEvents.radio(level, encounter.pos, "Military band: the chemical leak has dispersed, masks may come off");
                    data.remove(encounter.id);
                    continue;
                }
                Set<Long> cells = cells(encounter);
                if (cells.isEmpty()) continue;
                AABB bounds = GasVolumes.bounds(cells);
                // Only non-spectator players within 24 blocks of the gas bounds are considered;
                // with none nearby or an unloaded origin, the encounter does no work this second.
                List<ServerPlayer> near = level.m_6907_().stream()
                        .filter(player -> !player.m_5833_() && bounds.m_82400_(24.0).m_82390_(player.m_20182_()))
                        .toList();
                if (near.isEmpty() || !level.m_46749_(encounter.pos)) continue;
                List<Long> list = new ArrayList<>(cells);
                ThreadLocalRandom random = ThreadLocalRandom.current();
                // Draws up to 24 random cells, repeats allowed, and every third puff uses the
                // first particle type.
                for (int i = 0; i < Math.min(24, list.size()); i++) {
                    BlockPos cell = BlockPos.m_122022_(list.get(random.nextInt(list.size())));
                    level.m_8767_(i % 3 == 0 ? ParticleTypes.f_123753_ : ParticleTypes.f_123763_,
                            cell.m_123341_() + random.nextDouble(), cell.m_123342_() + random.nextDouble() * 1.8,
                            cell.m_123343_() + random.nextDouble(), 2, 0.2, 0.2, 0.2, 0.01);
                }
                // An optional Leak entry marks a source block that gets a denser plume above it.
                if (encounter.data.m_128441_("Leak")) {
                    BlockPos leak = BlockPos.m_122022_(encounter.data.m_128454_("Leak"));
                    level.m_8767_(ParticleTypes.f_123753_, leak.m_123341_() + 0.5, leak.m_123342_() + 1.1,
                            leak.m_123343_() + 0.5, 10, 0.3, 0.4, 0.3, 0.02);
                    level.m_8767_(ParticleTypes.f_123763_, leak.m_123341_() + 0.5, leak.m_123342_() + 1.3,
                            leak.m_123343_() + 0.5, 6, 0.2, 0.3, 0.2, 0.02);
                }
                if (random.nextInt(6) == 0) level.m_5594_(null, encounter.pos,
                        SoundEvents.f_11937_, SoundSource.AMBIENT, 0.4F, 0.5F);
                for (ServerPlayer player : near) {
                    if (player.m_7500_() || !inGas(cells, player.m_20183_())) continue;
                    exposed.add(player.m_20148_());
                    breathe(player, now / 20L);
                }
                // Only living mobs standing in gas that the NPC API identifies are choked.
                for (Mob npc : level.m_6443_(Mob.class, bounds,
                        mob -> mob.m_6084_() && inGas(cells, mob.m_20183_())
                                && NpcApi.identity(mob).isPresent())) {
                    choke(npc, encounter);
                }
            }
            // Anyone not exposed this pass loses their count, so leaving the gas resets exposure
            // to zero.
            EXPOSURE.keySet().retainAll(exposed);
        }

        @SubscribeEvent
        public void filter(PlayerInteractEvent.RightClickItem event) {
            // Reacts only on the server side, when the used item's registry id equals FILTER.
            if (!(event.getEntity() instanceof ServerPlayer player)
                    || !FILTER.equals(ForgeRegistries.ITEMS.getKey(event.getItemStack().m_41720_()))) return;
            ItemStack mask = mask(player);
            // A curios mask must still carry the gas mask tag, and an undamaged mask consumes
            // nothing.
            if (!mask.m_204117_(GAS_MASKS) || !mask.m_41768_()) return;
            mask.m_41721_(0);
            // The filter is consumed unless the player's abilities allow instant building.
            if (!player.m_150110_().f_35937_) event.getItemStack().m_41774_(1);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11678_, SoundSource.PLAYERS, 1.0F, 1.2F);
            player.m_5661_(Component.m_237113_("Fresh filter fitted."), true);
            // Cancelling stops the filter item's own use action from also running.
            event.setCanceled(true);
        }
    }
}
