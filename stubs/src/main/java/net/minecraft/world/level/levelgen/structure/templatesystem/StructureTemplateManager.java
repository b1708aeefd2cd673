// Stand-in for Minecraft: StructureTemplateManager, loading data/<ns>/structures/<path>.nbt from the classpath.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> cache = new HashMap<>();

    public Optional<StructureTemplate> m_230407_(ResourceLocation id) {
        return cache.computeIfAbsent(id, k -> {
            String path = "/data/" + k.m_135827_() + "/structures/" + k.m_135815_() + ".nbt";
            try (InputStream in = StructureTemplateManager.class.getResourceAsStream(path)) {
                return in == null ? Optional.empty() : Optional.of(new StructureTemplate(NbtIo.m_128939_(in)));
            } catch (IOException e) {
                // A read failure throws here; Minecraft's manager logs it and returns an empty
                // Optional instead.
                throw new UncheckedIOException("Could not read structure " + path, e);
            }
        });
    }
}
