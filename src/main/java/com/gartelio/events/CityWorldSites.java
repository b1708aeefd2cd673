package com.gartelio.events;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Site data read through CityWorld's API on the live level.
 */
final class CityWorldSites {
    private CityWorldSites() {
    }

    enum Territory { SURFACE, METRO_STATION, METRO_TUNNEL, MINE, BUNKER, SEWER, CAVE }

    /** Subway levels at one position: which axes have passages and their floor Y levels. */
    record Subway(boolean station, boolean eastWest, boolean northSouth, int eastWestFloorY, int northSouthFloorY) {
    }

    /** Depth below the street line that still counts as sewer rather than cave. */
    static final int SHALLOW = 16;
    /** Fraction of underground ambushes that happen in the sewer network, not a cave. */
    static final double SEWER_PREFERENCE = 0.6D;

    /**
     * Resolved by name through reflection, so the mod loads without CityWorld present; every query
     * then comes back empty.
     */
    private static final String API = "me.daddychurchill.CityWorld.api.CityWorldAPI";
    private static Class<?> api;
    private static boolean looked;

    static boolean available() {
        return type() != null;
    }

    private static Class<?> type() {
        // The lookup runs once; a class missing on the first call is never looked up again.
        if (!looked) {
            looked = true;
            try {
                api = Class.forName(API);
            } catch (ClassNotFoundException | LinkageError gone) {
                api = null;
            }
        }
        return api;
    }

    /**
     * Returns null when the API is absent or the call throws. Callers test the result with
     * instanceof, so null falls through to their empty result. Each failure is logged.
     */
    private static Object call(String method, Class<?>[] paramTypes, Object... args) {
        Class<?> type = type();
        if (type == null) {
            return null;
        }
        try {
            Method m = type.getMethod(method, paramTypes);
            return m.invoke(null, args);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            ApiSupport.LOGGER.warn("Gartelio Events: CityWorld {} failed: {}", method, error.toString());
            return null;
        }
    }

    /**
     * Reads a record component through its public no-argument accessor, by name.
     */
    private static Object field(Object record, String accessor) throws ReflectiveOperationException {
        return record.getClass().getMethod(accessor).invoke(record);
    }

    static OptionalInt streetLevel(ServerLevel level) {
        return call("streetLevel", new Class<?>[]{ServerLevel.class}, level) instanceof OptionalInt street
                ? street : OptionalInt.empty();
    }

    static Optional<String> lotClass(ServerLevel level, BlockPos pos) {
        if (!(call("lotAt", new Class<?>[]{ServerLevel.class, BlockPos.class}, level, pos) instanceof Optional<?> lot)
                || lot.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.ofNullable((String) field(lot.get(), "lotClass"));
        } catch (ReflectiveOperationException ignored) {
            return Optional.empty();
        }
    }

    static Optional<Subway> subway(ServerLevel level, BlockPos pos) {
        if (!(call("subwayAt", new Class<?>[]{ServerLevel.class, BlockPos.class}, level, pos) instanceof Optional<?> info)
                || info.isEmpty()) {
            return Optional.empty();
        }
        try {
            Object s = info.get();
            // An info object whose any flag is false is treated the same as no info at all.
            if (!(boolean) field(s, "any")) {
                return Optional.empty();
            }
            return Optional.of(new Subway(
                    (boolean) field(s, "station"),
                    (boolean) field(s, "eastWest"),
                    (boolean) field(s, "northSouth"),
                    (int) field(s, "eastWestFloorY"),
                    (int) field(s, "northSouthFloorY")));
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            return Optional.empty();
        }
    }

    /** True when {@code pos} sits inside a live subway passage. */
    static boolean inSubway(ServerLevel level, BlockPos pos) {
        return subway(level, pos).map(s -> contains(s, pos.m_123342_())).orElse(false);
    }

    /**
     * A passage spans from one block above its floor up to six blocks above it. For example, floor
     * 40 covers y 41 to 46.
     */
    static boolean contains(Subway s, int y) {
        return (s.eastWest() && y > s.eastWestFloorY() && y <= s.eastWestFloorY() + 6)
                || (s.northSouth() && y > s.northSouthFloorY() && y <= s.northSouthFloorY() + 6);
    }

    /** Generated chunks matching {@code lotClass}, near {@code origin}. */
    static List<BlockPos> findLots(ServerLevel level, BlockPos origin, String lotClass,
                                   int maxDistance, int cap) {
        List<BlockPos> found = new ArrayList<>();
        // Callers pass a chunk radius (at most 8); the API takes block distance.
        if (!(call("findLots", new Class<?>[]{ServerLevel.class, BlockPos.class,
                String.class, int.class, int.class},
                level, origin, lotClass, Math.min(maxDistance, 8) * 16, cap) instanceof List<?> lots)) {
            return found;
        }
        for (Object lot : lots) {
            try {
                ChunkPos chunk = (ChunkPos) field(lot, "chunk");
                // Only X and Z come from the chunk; Y is always the origin's.
                found.add(new BlockPos(chunk.m_151390_(), origin.m_123342_(), chunk.m_151393_()));
            } catch (ReflectiveOperationException | ClassCastException ignored) {
                // Skip. A single malformed entry should not fail the query.
            }
        }
        return found;
    }

    /** Everything CityWorld reports about a position, as key/value text. */
    @SuppressWarnings("unchecked")
    static Map<String, String> fullInfo(ServerLevel level, BlockPos pos) {
        // The cast is unchecked, so entries are used as the API returns them.
        return call("getFullInfo", new Class<?>[]{ServerLevel.class, BlockPos.class}, level, pos) instanceof Map<?, ?> info
                ? (Map<String, String>) info
                : Map.of();
    }

    /**
     * Picks a sewer room to spawn into: below the street line, classified as sewer,
     * clear of other encounters and not right beside the player. Returns null when
     * nothing fits.
     */
    static BuildingHideout.Room findSewer(ServerLevel level, ServerPlayer player, EventData data,
                                          int maxCells, int reach) {
        OptionalInt street = streetLevel(level);
        // Sewer classification needs CityWorld's street level, so without it no room can qualify.
        if (street.isEmpty()) {
            return null;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // 48 random columns in a ring 30 to 80 blocks from the player.
        for (int attempt = 0; attempt < 48; attempt++) {
            double angle = random.nextDouble(Math.PI * 2.0D);
            double radius = random.nextDouble(30.0D, 80.0D);
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * radius);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * radius);
            // Columns whose chunk the chunk source returns as null are skipped. x >> 4 gives the
            // chunk coordinate.
            if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) {
                continue;
            }
            // Scans from 2 to 16 blocks below the street, matching SHALLOW. For example, street 64
            // checks y 62 down to 48.
            for (int y = street.getAsInt() - 2; y >= street.getAsInt() - SHALLOW; y--) {
                BlockPos anchor = new BlockPos(x, y, z);
                BuildingHideout.Room room = BuildingHideout.room(level, anchor, maxCells, reach);
                if (room == null) {
                    continue;
                }
                if (territory(level, anchor) == Territory.SEWER
                        && !data.near(room.center())
                        && player.m_20238_(Vec3.m_82512_(room.center())) >= 24.0D * 24.0D) {
                    return room;
                }
                // Only the topmost room in a column is judged. If it fails, the column is
                // abandoned.
                break;
            }
        }
        return null;
    }

    /**
     * Classifies a position. CityWorld's street level wins over the heightmap when present.
     * Mine and bunker lots outrank the shallow band, so a dry mine counts as a mine, not a sewer.
     */
    static Territory territory(ServerLevel level, BlockPos pos) {
        OptionalInt street = streetLevel(level);
        // The heightmap is the fallback only when CityWorld reports no street level.
        int ground = street.isPresent() ? street.getAsInt()
                : level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
        // One block below ground still counts as surface.
        if (pos.m_123342_() >= ground - 1) {
            return Territory.SURFACE;
        }
        // Checked before lots, so a passage under a mine or bunker lot is metro.
        if (inSubway(level, pos)) {
            return subway(level, pos).map(Subway::station).orElse(false)
                    ? Territory.METRO_STATION : Territory.METRO_TUNNEL;
        }
        // A position with no lot yields an empty class, which matches neither check.
        String lotClass = lotClass(level, pos).orElse("");
        if (lotClass.contains("Bunker")) {
            return Territory.BUNKER;
        }
        if (lotClass.contains("Mine")) {
            return Territory.MINE;
        }
        // Without a CityWorld street level this never yields SEWER, only CAVE.
        if (street.isPresent() && ground - pos.m_123342_() <= SHALLOW) {
            return Territory.SEWER;
        }
        return Territory.CAVE;
    }
}
