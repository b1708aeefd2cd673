// Stand-in for CityWorld's API (reached by reflection): city facts answered from a small layout file.
package me.daddychurchill.CityWorld.api;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

/**
 * Layout file: cityworld-layout.json in the server directory, re-read when it changes:
 * <pre>
 * {"streetLevel": 64,
 *  "lots": {"0,0": "SubwayStationLot", "3,-2": "MineEntranceLot", "-4,1": "BunkerLot"},
 *  "subways": {"0,0": {"eastWest": 40, "northSouth": 40, "station": true}, "1,0": {"eastWest": 40}}}
 * </pre>
 * Keys are chunk coordinates "x,z". A subway entry gives the floor Y of each passage axis it has (an absent
 * axis has no passage) and whether it is a station. Without the file (or "streetLevel") the street level is
 * empty; chunks not listed have no lot and no subway.
 */
public final class CityWorldAPI {
    public record Lot(ChunkPos chunk, String lotClass) {}

    public record SubwayInfo(boolean any, boolean station, boolean eastWest, boolean northSouth,
                             int eastWestFloorY, int northSouthFloorY) {}

    private static JsonObject layout = new JsonObject();
    private static long stamp = -1;

    private CityWorldAPI() {}

    private static File file(ServerLevel level) { return new File(level.m_7654_().m_6237_(), "cityworld-layout.json"); }

    private static JsonObject layout(ServerLevel level) {
        File file = file(level);
        long now = file.isFile() ? file.lastModified() : 0;
        if (now != stamp) {
            stamp = now;
            layout = new JsonObject();
            if (now != 0) {
                try (Reader in = new FileReader(file)) {
                    layout = JsonParser.parseReader(in).getAsJsonObject();
                } catch (Exception e) {
                    System.err.println("cityworld-layout.json unreadable: " + e);
                }
            }
        }
        return layout;
    }

    private static JsonObject section(ServerLevel level, String name) {
        return layout(level).has(name) ? layout.getAsJsonObject(name) : new JsonObject();
    }

    private static String key(BlockPos pos) {
        return (pos.m_123341_() >> 4) + "," + (pos.m_123343_() >> 4);
    }

    public static OptionalInt streetLevel(ServerLevel level) {
        return layout(level).has("streetLevel") ? OptionalInt.of(layout.get("streetLevel").getAsInt()) : OptionalInt.empty();
    }

    public static Optional<Lot> lotAt(ServerLevel level, BlockPos pos) {
        JsonObject lots = section(level, "lots");
        String key = key(pos);
        return lots.has(key) ? Optional.of(new Lot(new ChunkPos(pos.m_123341_() >> 4, pos.m_123343_() >> 4),
                lots.get(key).getAsString())) : Optional.empty();
    }

    public static Optional<SubwayInfo> subwayAt(ServerLevel level, BlockPos pos) {
        JsonObject subways = section(level, "subways");
        String key = key(pos);
        if (!subways.has(key)) return Optional.empty();
        JsonObject s = subways.getAsJsonObject(key);
        boolean ew = s.has("eastWest"), ns = s.has("northSouth");
        return Optional.of(new SubwayInfo(ew || ns, s.has("station") && s.get("station").getAsBoolean(), ew, ns,
                ew ? s.get("eastWest").getAsInt() : 0, ns ? s.get("northSouth").getAsInt() : 0));
    }

    /** Lots whose class contains lotClass, with chunk centre within maxBlocks of origin, nearest first, at most cap. */
    public static List<Lot> findLots(ServerLevel level, BlockPos origin, String lotClass, int maxBlocks, int cap) {
        List<Lot> found = new ArrayList<>();
        for (Map.Entry<String, com.google.gson.JsonElement> e : section(level, "lots").entrySet()) {
            String[] xz = e.getKey().split(",");
            ChunkPos chunk = new ChunkPos(Integer.parseInt(xz[0].trim()), Integer.parseInt(xz[1].trim()));
            if (e.getValue().getAsString().contains(lotClass) && distance(chunk, origin) <= (double) maxBlocks * maxBlocks)
                found.add(new Lot(chunk, e.getValue().getAsString()));
        }
        found.sort(Comparator.comparingDouble(lot -> distance(lot.chunk(), origin)));
        return found.size() > cap ? new ArrayList<>(found.subList(0, Math.max(cap, 0))) : found;
    }

    private static double distance(ChunkPos chunk, BlockPos origin) {
        double dx = chunk.f_45578_ * 16 + 8 - origin.m_123341_(), dz = chunk.f_45579_ * 16 + 8 - origin.m_123343_();
        return dx * dx + dz * dz;
    }

    public static Map<String, String> getFullInfo(ServerLevel level, BlockPos pos) {
        Map<String, String> info = new LinkedHashMap<>();
        if (!file(level).isFile()) return info;
        info.put("chunk", key(pos));
        info.put("lot", lotAt(level, pos).map(Lot::lotClass).orElse("none"));
        streetLevel(level).ifPresent(y -> info.put("streetLevel", String.valueOf(y)));
        return info;
    }
}
