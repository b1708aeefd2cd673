/*
 * Places and tracks territory-bound encounters in CityWorld terrain: a gas leak in metro tunnels,
 * an abandoned shelter on metro station platforms, and a lost mining crew in mines or caves.
 * weights offers the enabled types for the player's current territory. attempt then searches for a
 * loaded site no one is watching, builds it, records an encounter in EventData and announces it by
 * radio. Shelter and miner scenes are Scene block maps that fits checks and build places, undoing
 * its work on any failure; their sites are reserved by siteKey. tick later removes those
 * encounters once every loot chest has been emptied.
 */
package com.gartelio.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.vehicle.Minecart;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class TerritoryEvents {
    static final String METRO_GAS = "metro_gas";
    static final String SHELTER = "metro_shelter";
    static final String MINERS = "lost_miners";

    private TerritoryEvents() {}

    /**
     * True only for the three type strings declared above; a new set is built on each call.
     */
    static boolean handles(String type) {
        return Set.of(METRO_GAS, SHELTER, MINERS).contains(type);
    }

    /**
     * Uses put, so each enabled type overwrites any weight already stored under its key with 6.0.
     * Nothing is added when CityWorld is unavailable or the player stands in another territory.
     */
    static void weights(Map<String, Double> weights, ServerLevel level, ServerPlayer player) {
        if (!CityWorldSites.available()) return;
        CityWorldSites.Territory area = CityWorldSites.territory(level, player.m_20183_());
        if (area == CityWorldSites.Territory.METRO_TUNNEL || area == CityWorldSites.Territory.METRO_STATION) {
            if (TerritoryConfig.METRO_GAS.get()) weights.put(METRO_GAS, 6.0);
            if (TerritoryConfig.SHELTER.get()) weights.put(SHELTER, 6.0);
        }
        if ((area == CityWorldSites.Territory.MINE || area == CityWorldSites.Territory.CAVE)
                && TerritoryConfig.MINERS.get()) weights.put(MINERS, 6.0);
    }

    /**
     * Returns null on success and a message for the player otherwise. Each success path saves the
     * encounter, marks the data dirty and announces it, in that order, so the radio call refers to
     * an encounter that has already been stored.
     */
    static String attempt(ServerLevel level, ServerPlayer player, String type, boolean debug, EventData data) {
        if (!CityWorldSites.available()) return "CityWorld is required for this territory event";
        if (METRO_GAS.equals(type)) {
            var room = tunnel(level, player, debug, data);
            if (room == null) return "No loaded metro tunnel with two exits found; stand on the tunnel floor";
            UUID id = UUID.randomUUID();
            if (!GasZone.placeMetro(level, room)) return "No safe position for the medical barrel";
            // The encounter is recorded only after the barrel placement succeeds, so a failed
            // placement leaves no stored event behind.
            var e = data.add(id, type, room.center(), level.m_46467_());
            GasZone.record(e, room, level.m_46467_());
            data.m_77762_();
            announce(level, e);
            return null;
        }
        // Any type other than the shelter is handled as the miners scene, so callers are expected
        // to pass only types accepted by handles.
        Scene scene = SHELTER.equals(type) ? station(level, player, debug, data) : mine(level, player, debug, data);
        if (scene == null) {
            // For the shelter, the failure message is narrowed step by step: first whether the
            // player is in the metro at all, then whether any station lot is nearby.
            if (!SHELTER.equals(type)) return "No untouched, loaded CityWorld mine gallery has room for the miners";
            if (!CityWorldSites.inSubway(level, player.m_20183_()))
                return "Stand inside the metro before testing the shelter; check /lazarusevents where";
            List<BlockPos> nearest = CityWorldSites.findLots(level, player.m_20183_(), "SubwayStationLot", 8, 1);
            return "No free, loaded platform for the shelter" + (nearest.isEmpty()
                    ? "; no station within 8 chunks"
                    : "; try the station near X " + nearest.get(0).m_123341_() + ", Z " + nearest.get(0).m_123343_());
        }
        UUID id = UUID.randomUUID();
        if (!build(level, scene, type, id)) return "The scene could not be placed safely";
        var e = data.add(id, type, scene.origin, level.m_46467_());
        e.data.m_128379_("Persistent", true);
        // Chest positions are saved as packed longs so tick can decode them and check whether the
        // loot has been taken.
        e.data.m_128388_("Loot", scene.loot.stream().mapToLong(BlockPos::m_121878_).toArray());
        // The reserved site key makes station and mine reject this exact spot on later attempts,
        // even after the encounter is removed.
        data.sites.add(siteKey(type, scene.site));
        data.m_77762_();
        announce(level, e);
        return null;
    }

    private static void announce(ServerLevel level, EventData.Encounter e) {
        // The default branch covers the miners type as well as any other type that reaches it.
        String radio = switch (e.type) {
            case "metro_gas" -> "Military band: chemical leak in the metro, line closed";
            case "metro_shelter" -> "An old shelter on the platform has gone silent";
            default -> "The mining crew never returned; their supplies may still be below";
        };
        GartelioEvents.radio(level, e.pos, radio);
    }

    /**
     * Returns the first tunnel room GasVolumes finds, or null. In debug mode it tries only the
     * player's own position. Otherwise it makes 48 tries, each at a random horizontal offset 30 to
     * 80 blocks away at the same height; for example, angle 0 and distance 50 gives an offset of
     * (50, 0, 0).
     */
    private static BuildingHideout.Room tunnel(ServerLevel level, ServerPlayer player, boolean debug, EventData data) {
        var r = ThreadLocalRandom.current();
        for (int i = 0; i < (debug ? 1 : 48); i++) {
            BlockPos seed = player.m_20183_();
            if (!debug) {
                double a = r.nextDouble(Math.PI * 2), d = r.nextDouble(30, 80);
                seed = seed.m_7918_((int) (Math.cos(a) * d), 0, (int) (Math.sin(a) * d));
            }
            if (!level.m_46805_(seed)) continue;
            var metro = CityWorldSites.subway(level, seed);
            // Station chunks are skipped here because the gas event is meant for plain tunnels,
            // while stations host the shelter.
            if (metro.isEmpty() || metro.get().station()) continue;
            var info = metro.get();
            int[] floors = debug ? new int[] { seed.m_123342_() }
                    : new int[] { info.eastWestFloorY() + 1, info.northSouthFloorY() + 1 };
            for (int floor : floors) {
                BlockPos pos = new BlockPos(seed.m_123341_(), floor, seed.m_123343_());
                if (!CityWorldSites.inSubway(level, pos) || (!debug && (data.near(pos)
                        || !unseen(level, pos)))) continue;
                // Caches the subway lookup per chunk, because the flood in GasVolumes.tunnel may
                // test many cells in the same chunk.
                var metroChunks = new HashMap<Long, Optional<CityWorldSites.Subway>>();
                // A cell counts as tunnel when its chunk holds a non-station subway whose vertical
                // span contains the cell's Y.
                var found = GasVolumes.tunnel(level, pos, cell -> metroChunks.computeIfAbsent(
                        ChunkPos.m_151388_(cell), key -> CityWorldSites.subway(level, cell))
                        .filter(v -> !v.station() && CityWorldSites.contains(v, cell.m_123342_()))
                        .isPresent());
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Tries the player's own position first, then the station lots found nearby. Anchors that are
     * unloaded, not in a station chunk, or more than 128 blocks from the player (squared distance
     * above 16384) are skipped.
     */
    private static Scene station(ServerLevel level, ServerPlayer player, boolean debug, EventData data) {
        if (debug && !CityWorldSites.inSubway(level, player.m_20183_())) return null;
        List<BlockPos> anchors = new ArrayList<>();
        anchors.add(player.m_20183_());
        anchors.addAll(CityWorldSites.findLots(level, player.m_20183_(), "SubwayStationLot", 8, 8));
        for (var anchor : anchors) {
            if (!level.m_46805_(anchor)) continue;
            var metro = CityWorldSites.subway(level, anchor);
            if (metro.isEmpty() || !metro.get().station() || player.m_20238_(
                    Vec3.m_82512_(anchor)) > 128 * 128) continue;
            var info = metro.get();
            for (boolean alongX : new boolean[] { true, false }) {
                if (alongX ? !info.eastWest() : !info.northSouth()) continue;
                // Snaps the anchor to its chunk's minimum corner and sets Y two above the floor of
                // the chosen line. For example, x 37 and z −5 become 32 and −16.
                BlockPos origin = new BlockPos(anchor.m_123341_() >> 4 << 4,
                        (alongX ? info.eastWestFloorY() : info.northSouthFloorY()) + 2, anchor.m_123343_() >> 4 << 4);
                // The reservation is checked against the chunk-corner origin, not the platform
                // actually used, which matches the reserve call below.
                if (data.sites.contains(siteKey(SHELTER, origin))) continue;
                if (!debug && (data.near(origin) || player.m_20238_(Vec3.m_82512_(origin)) > 128 * 128
                        || !unseen(level, origin.m_7918_(3, 0, 3)))) continue;
                // Tries the neighbouring chunk on each side along the line before the anchor's own
                // chunk.
                for (int offset : new int[] { -16, 16, 0 }) {
                    BlockPos platform = alongX ? origin.m_7918_(offset, 0, 0) : origin.m_7918_(0, 0, offset);
                    if (!level.m_46805_(platform)) continue;
                    // Tier grows by one every ten in-game days and is capped at 5. For example,
                    // day 25 gives 1 + 2 = 3, and day 60 would give 7 but is held at 5.
                    int tier = Math.min(5, 1 + (int) (level.m_46468_() / 24_000) / 10);
                    Scene scene = shelterOnPlatform(level, platform, alongX, tier);
                    if (scene == null) continue;
                    scene = scene.reserve(origin);
                    // Outside debug mode, every spawn point must be out of sight (noneMatch of
                    // seen positions means all of them are unseen).
                    if (debug || scene.spawns().stream().noneMatch(pos -> !unseen(level, pos))) {
                        if (fits(level, scene)) return scene;
                    }
                }
            }
        }
        return null;
    }

    // Shelter layout whose spawn points are moved to the nearest free floor around the preferred slots.
    static Scene shelterOnPlatform(ServerLevel level, BlockPos origin, boolean alongX, int tier) {
        Scene geometry = shelter(origin, alongX, tier);
        List<BlockPos> spawns = new ArrayList<>();
        // These bases match the spawn slots of shelter, one in front of each bed bay at
        // across-offset 4. Each base tries offsets 0, −1, 1, −2 and 2 along the axis, clamped to
        // the range 1..14; for example, base 2 tries 2, 1, 3 and then 4. If any slot finds no free
        // floor, the whole layout is rejected.
        for (int base : new int[] { 2, 5, 8, 11 }) {
            BlockPos chosen = null;
            for (int alt : new int[] { 0, -1, 1, -2, 2 }) {
                int forward = base + alt;
                if (forward < 1 || forward > 14) continue;
                BlockPos pos = at(origin, alongX, forward, 0, 4);
                if (!spawns.contains(pos) && GasVolumes.floor(level, pos)) { chosen = pos; break; }
            }
            if (chosen == null) return null;
            spawns.add(chosen);
        }
        Scene resolved = new Scene(origin, alongX, geometry.blocks, List.copyOf(spawns),
                geometry.loot, geometry.diary, geometry.cart, tier, geometry.site);
        return fits(level, resolved) ? resolved : null;
    }

    /**
     * Searches from the player's position when it is in a mine, and outside debug mode also from
     * nearby Mine lots. An anchor must be unreserved and, unless in debug mode, away from other
     * encounters, at least 24 blocks from the player and unseen.
     */
    private static Scene mine(ServerLevel level, ServerPlayer player, boolean debug, EventData data) {
        List<BlockPos> sources = new ArrayList<>();
        if (CityWorldSites.territory(level, player.m_20183_()) == CityWorldSites.Territory.MINE)
            sources.add(player.m_20183_());
        if (!debug) sources.addAll(CityWorldSites.findLots(
                level, player.m_20183_(), "Mine", 6, 8));
        for (var source : sources) {
            var found = MineScenes.find(level, source, 48, anchor -> !data.sites.contains(siteKey(MINERS, anchor))
                    && (debug || (!data.near(anchor) && player.m_20238_(Vec3.m_82512_(anchor)) >= 24 * 24
                    && unseen(level, anchor))));
            if (found != null) return found;
        }
        return null;
    }

    private static String siteKey(String type, BlockPos pos) {
        // Shelters are keyed per chunk column; other sites also by height.
        if (SHELTER.equals(type)) return type + ":" + (pos.m_123341_() >> 4) + ":" + (pos.m_123343_() >> 4);
        return type + ":" + (pos.m_123341_() >> 4) + ":" + pos.m_123342_() + ":" + (pos.m_123343_() >> 4);
    }

    /**
     * A position counts as seen if any non-spectator player is within 24 blocks of the point one
     * block above its centre, or within 96 blocks with a clear visual line from the player's eyes
     * that hits no block.
     */
    static boolean unseen(ServerLevel level, BlockPos pos) {
        var eye = Vec3.m_82512_(pos).m_82520_(0, 1, 0);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            if (player.m_20238_(eye) < 24 * 24) return false;
            if (player.m_20238_(eye) < 96 * 96 && level.m_45547_(new ClipContext(player.m_146892_(),
                    eye, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player))
                    .m_6662_() == HitResult.Type.MISS) return false;
        }
        return true;
    }

    /**
     * blocks is the full placement map. spawns, loot, diary and cart are positions inside it or
     * beside it, and cart is null for shelters. site is the position used for the reservation key.
     */
    record Scene(BlockPos origin, boolean alongX, Map<BlockPos, BlockState> blocks,
                 List<BlockPos> spawns, List<BlockPos> loot, BlockPos diary, BlockPos cart, int tier,
                 BlockPos site) {
        /**
         * Returns a copy that changes only the reserved site, leaving the placed geometry as it
         * is.
         */
        Scene reserve(BlockPos reservation) {
            return new Scene(origin, alongX, blocks, spawns, loot, diary, cart, tier, reservation);
        }
    }

    // Local scene axes: x along the scene's axis, y upward, z across it.
    static BlockPos at(BlockPos origin, boolean alongX, int x, int y, int z) {
        // For example, with alongX false, local (13, 0, 1) becomes the world offset (1, 0, 13).
        return alongX ? origin.m_7918_(x, y, z) : origin.m_7918_(z, y, x);
    }

    /**
     * Builds four three-wide bays starting at 1, 4, 7 and 10 along the axis. Each has a roof at
     * height 2, posts on both sides and a bed whose foot is at the bay start and whose head is one
     * block further, facing outward. Two chests and a lectern sit at the far end. The block at
     * (14, 0, 4) only reserves that space for fits; build later removes it and places the sign
     * there.
     */
    static Scene shelter(BlockPos origin, boolean alongX, int tier) {
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        Direction outward = alongX ? Direction.EAST : Direction.SOUTH;
        List<BlockPos> spawns = new ArrayList<>();
        for (int side : new int[] { 1, 4, 7, 10 }) {
            for (int x = side; x < side + 3; x++)
                for (int z = 1; z <= 3; z++) blocks.put(at(origin, alongX, x, 2, z), Blocks.f_50101_.m_49966_());
            for (int z : new int[] { 1, 3 }) {
                blocks.put(at(origin, alongX, side, 0, z), Blocks.f_50132_.m_49966_());
                blocks.put(at(origin, alongX, side, 1, z), Blocks.f_50132_.m_49966_());
            }
            BlockState bed = Blocks.f_50066_.m_49966_().m_61124_(BedBlock.f_54117_, outward);
            blocks.put(at(origin, alongX, side, 0, 2), bed.m_61124_(BedBlock.f_49440_, BedPart.FOOT));
            blocks.put(at(origin, alongX, side + 1, 0, 2), bed.m_61124_(BedBlock.f_49440_, BedPart.HEAD));
            spawns.add(at(origin, alongX, side + 1, 0, 4));
        }
        List<BlockPos> loot = List.of(at(origin, alongX, 13, 0, 1), at(origin, alongX, 13, 0, 3));
        loot.forEach(pos -> blocks.put(pos, Blocks.f_50087_.m_49966_()));
        BlockPos diary = at(origin, alongX, 14, 0, 2);
        blocks.put(diary, Blocks.f_50624_.m_49966_());
        blocks.put(at(origin, alongX, 14, 0, 4), Blocks.f_50095_.m_49966_());
        // Uses a cardboard box from another mod when ApiSupport can resolve it, and otherwise
        // falls back to the given vanilla state.
        blocks.put(at(origin, alongX, 3, 0, 1), ApiSupport.state("apocalypsenow:cardboard_box",
                Blocks.f_50348_.m_49966_()));
        blocks.put(at(origin, alongX, 6, 0, 3), Blocks.f_50348_.m_49966_());
        return new Scene(origin, alongX, blocks, spawns, loot, diary, null, tier, origin);
    }

    /**
     * Lays a five-block rail along the axis at across-offset 0, with a chest, a lectern and one
     * more block at across-offset 2 and three spawns between them. The cart sits on the middle
     * rail. Tier is left at 0 because build picks the miners loot tier from the day count instead.
     */
    static Scene miners(BlockPos origin, boolean alongX) {
        Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();
        for (int x = 0; x < 5; x++)
            blocks.put(at(origin, alongX, x, 0, 0), Blocks.f_50156_.m_49966_().m_61124_(
                    RailBlock.f_55392_, alongX ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH));
        List<BlockPos> loot = List.of(at(origin, alongX, 0, 0, 2));
        blocks.put(loot.get(0), Blocks.f_50087_.m_49966_());
        BlockPos diary = at(origin, alongX, 4, 0, 2);
        blocks.put(diary, Blocks.f_50624_.m_49966_());
        blocks.put(at(origin, alongX, 2, 0, 2), Blocks.f_50261_.m_49966_());
        var spawns = List.of(at(origin, alongX, 1, 0, 1), at(origin, alongX, 2, 0, 1), at(origin, alongX, 3, 0, 1));
        return new Scene(origin, alongX, blocks, spawns, loot, diary, at(origin, alongX, 2, 0, 0), 0, origin);
    }

    /**
     * Every placed position must be loaded, free of block entities and fluids, and either air,
     * replaceable or one of the four listed blocks. Positions at the origin's height also need a
     * sturdy top face below them, so the beds, chests and lectern stand on solid ground.
     */
    static boolean fits(ServerLevel level, Scene scene) {
        for (var entry : scene.blocks.entrySet()) {
            BlockPos pos = entry.getKey();
            if (!level.m_46805_(pos) || level.m_7702_(pos) != null || !level.m_6425_(pos).m_76178_())
                return false;
            BlockState existing = level.m_8055_(pos);
            if (!(existing.m_60795_() || existing.m_247087_() || existing.m_60713_(Blocks.f_152543_)
                    || existing.m_60713_(Blocks.f_50033_)
                    || existing.m_60713_(Blocks.f_50156_) || existing.m_60713_(Blocks.f_50405_)))
                return false;
            if (pos.m_123342_() == scene.origin.m_123342_()
                    && !level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP))
                return false;
        }
        for (var spawn : scene.spawns)
            if (!GasVolumes.floor(level, spawn)) return false;
        return true;
    }

    /**
     * Checks fits again because the world may have changed since the scene was chosen. A loot
     * table that resolves to the empty table aborts the build before any block is touched.
     */
    static boolean build(ServerLevel level, Scene scene, String type, UUID id) {
        if (!fits(level, scene)) return false;
        int tier = Math.min(5, 1 + (int) (level.m_46468_() / 24_000) / 10);
        ResourceLocation table = SHELTER.equals(type)
                ? new ResourceLocation("dyairdrop", "chests/smallairdrop" + scene.tier)
                : ApiSupport.id("chests/lost_miners" + tier);
        // A missing table id resolves to the empty loot table, so this comparison catches a loot
        // pack that is not installed.
        if (level.m_7654_().m_278653_().m_278676_(table) == LootTable.f_79105_) return false;
        Map<BlockPos, BlockState> old = new LinkedHashMap<>();
        List<Entity> actors = new ArrayList<>();
        try {
            for (var entry : scene.blocks.entrySet()) {
                // The old state is saved before each write, so the rollback restores exactly the
                // blocks changed so far.
                old.put(entry.getKey(), level.m_8055_(entry.getKey()));
                // Flag 2 sends the change to clients without neighbour updates. A false return is
                // accepted only when the block already has the target state.
                if (!level.m_7731_(entry.getKey(), entry.getValue(), 2)
                        && !level.m_8055_(entry.getKey()).equals(entry.getValue())) {
                    throw new IllegalStateException("block placement rejected");
                }
            }
            for (BlockPos pos : scene.loot) {
                if (!(level.m_7702_(pos) instanceof RandomizableContainerBlockEntity chest)) {
                    throw new IllegalStateException("missing chest");
                }
                // Each chest gets its own random seed, so the two shelter chests roll their loot
                // independently.
                chest.m_59626_(table, level.f_46441_.m_188505_());
            }
            if (level.m_7702_(scene.diary) instanceof LecternBlockEntity lectern) {
                lectern.m_59536_(book(SHELTER.equals(type) ? "Platform register" : "The last shift",
                        SHELTER.equals(type)
                                ? "We moved below when the streets fell. Keep the other platform clear.\n\nThe coughing started in tent four. We waited for the evacuation train. It never came."
                                : "The lift stopped before the last shift returned. We stacked the ore and kept digging for another way out.\n\nNo more torches. There is a hiss behind the stone."));
                // Marks the lectern's block state as holding a book so it shows the book and can
                // be read.
                LecternBlock.m_269306_(null, level, scene.diary, level.m_8055_(scene.diary), true);
            }
            for (BlockPos pos : scene.spawns) {
                var spawned = GartelioEvents.spawn(level, pos,
                        "apocalypsenow:walker_" + (1 + level.f_46441_.m_188503_(33)), id, true);
                if (spawned instanceof Mob mob) {
                    actors.add(mob);
                    if (MINERS.equals(type)) {
                        mob.m_8061_(EquipmentSlot.HEAD, new ItemStack(Items.f_42468_));
                        mob.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42385_));
                        // Low drop chances of 3% and 5% make the miners' helmet and tool rare
                        // rewards.
                        mob.m_21409_(EquipmentSlot.HEAD, .03F);
                        mob.m_21409_(EquipmentSlot.MAINHAND, .05F);
                    }
                } else throw new IllegalStateException("missing infected");
            }
            if (scene.cart != null) {
                var cart = new Minecart(level,
                        scene.cart.m_123341_() + .5, scene.cart.m_123342_(), scene.cart.m_123343_() + .5);
                // Tags the cart with the encounter id so it can be linked to this encounter later.
                cart.m_20049_("lazarusevents:" + id);
                if (!level.m_7967_(cart)) throw new IllegalStateException("cart rejected");
                actors.add(cart);
            } else {
                // Only shelters reach this branch; the filler block placed at this position is
                // removed so the sign can take its place.
                BlockPos sign = at(scene.origin, scene.alongX, 14, 0, 4);
                level.m_7471_(sign, false);
                BuildingHideout.sign(level, sign, new String[] { "EVACUATION", "WAIT HERE", "Keep tracks clear",
                        "No train came" });
            }
            return true;
        } catch (RuntimeException failure) {
            actors.forEach(Entity::m_146870_);
            // Loot tables and the book are taken back first, so restoring the old states drops
            // neither.
            for (BlockPos pos : scene.loot)
                if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity chest) chest.m_59626_(null, 0L);
            if (level.m_7702_(scene.diary) instanceof LecternBlockEntity lectern) lectern.m_59536_(ItemStack.f_41583_);
            // Flag 3 also updates neighbours, so restored blocks settle fully.
            old.forEach((pos, state) -> level.m_7731_(pos, state, 3));
            ApiSupport.LOGGER.warn("Territory scene rolled back: {}", failure.toString());
            return false;
        }
    }

    /**
     * Stores title, author and a single page of JSON-serialized text, in the tag layout a written
     * book reads.
     */
    private static ItemStack book(String title, String text) {
        ItemStack book = new ItemStack(Items.f_42615_);
        var tag = book.m_41784_();
        tag.m_128359_("title", title);
        tag.m_128359_("author", "A survivor");
        var pages = new ListTag();
        pages.add(StringTag.m_129297_(Component.Serializer.m_130703_(Component.m_237113_(text))));
        tag.m_128365_("pages", pages);
        return book;
    }

    /**
     * Iterates over a copy because removing an encounter changes the live list. An encounter is
     * cleared only when every chest position is loaded and either has no container left or no
     * pending loot table and no items. A broken chest therefore counts as cleared, and an empty
     * Loot array clears the encounter at once.
     */
    static void tick(ServerLevel level, EventData data) {
        for (var encounter : List.copyOf(data.encounters)) {
            if (!SHELTER.equals(encounter.type) && !MINERS.equals(encounter.type)) continue;
            boolean cleared = true;
            for (long packed : encounter.data.m_128467_("Loot")) {
                BlockPos pos = BlockPos.m_122022_(packed);
                // An unloaded chest cannot be inspected, so the encounter is kept until a later
                // tick.
                if (!level.m_46805_(pos)) { cleared = false; break; }
                if (level.m_7702_(pos) instanceof RandomizableContainerBlockEntity chest
                        && (chest.m_187482_().m_128441_("LootTable")
                        || !chest.m_7983_())) { cleared = false; break; }
            }
            if (cleared) data.remove(encounter.id);
        }
    }
}
