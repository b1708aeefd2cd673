// Stand-in for Minecraft: TagKey, a named tag of a registry. Lookup for other stand-ins: contains(id of the block/item).
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Members of a tag: for block tags the built-in sets of {@link BlockTags}, plus every classpath file
 * data/&lt;ns&gt;/tags/&lt;blocks|items&gt;/&lt;path&gt;.json ("values": ids, "#ns:tag" references, {"id":..}; "replace").
 * BlockState.is(TagKey) and ItemStack.is(TagKey) ask {@code tag.contains(registryIdOfTheBlockOrItem)}.
 */
public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new HashMap<>();

    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    public boolean contains(ResourceLocation id) { return id != null && members().contains(id); }

    public Set<ResourceLocation> members() {
        synchronized (MEMBERS) {
            Set<ResourceLocation> found = MEMBERS.get(this);
            if (found != null) return found;
            found = new LinkedHashSet<>();
            MEMBERS.put(this, found); // a tag that refers back to itself sees what is found so far
            if ((Object) registry == Registries.f_256747_) found.addAll(BlockTags.members(location));
            String file = "data/" + location.m_135827_() + "/tags/" + registry.location().m_135815_() + "s/"
                    + location.m_135815_() + ".json";
            try {
                for (URL url : Collections.list(TagKey.class.getClassLoader().getResources(file))) {
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        if (json.has("replace") && json.get("replace").getAsBoolean()) found.clear();
                        for (JsonElement value : json.getAsJsonArray("values")) {
                            String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                            if (id.startsWith("#")) found.addAll(new TagKey<>(registry, new ResourceLocation(id.substring(1))).members());
                            else found.add(new ResourceLocation(id));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Could not read tag file " + file, e);
            }
            return found;
        }
    }
}
