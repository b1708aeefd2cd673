// Stand-in for Forge: a registry of ids to objects (insertion ordered); unknown ids give null.
package net.minecraftforge.registries;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class IForgeRegistry<T> {
    private final String name;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    IForgeRegistry(String name) { this.name = name; }

    public T getValue(ResourceLocation id) { return byId.get(id); }
    public ResourceLocation getKey(T value) { return byValue.get(value); }
    public Collection<T> getValues() { return Collections.unmodifiableCollection(byId.values()); }

    /** Stand-in extra: registers a value under an id (the first registration of an id wins). */
    public <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) {
            if (byId.get(id) != value) System.err.println("[registry] " + name + ": duplicate id " + id + " ignored");
            return value;
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }
    public <V extends T> V register(String id, V value) { return register(new ResourceLocation(id), value); }

    @Override public String toString() { return name; }
}
