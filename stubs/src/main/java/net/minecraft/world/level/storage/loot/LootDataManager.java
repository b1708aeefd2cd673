// Stand-in for Minecraft: LootDataManager, loot tables read from data/<ns>/loot_tables/<path>.json on the classpath.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class LootDataManager {
    private final Map<ResourceLocation, LootTable> cache = new HashMap<>();

    /** LootTable.EMPTY when there is no such file. */
    public LootTable m_278676_(ResourceLocation id) {
        return cache.computeIfAbsent(id, k -> {
            String path = "/data/" + k.m_135827_() + "/loot_tables/" + k.m_135815_() + ".json";
            try (InputStream in = LootDataManager.class.getResourceAsStream(path)) {
                // A malformed file throws here; Minecraft logs bad tables at reload and then
                // returns EMPTY for them.
                return in == null ? LootTable.f_79105_ : new LootTable(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Could not read loot table " + path, e);
            }
        });
    }
}
