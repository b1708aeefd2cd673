// Stand-in for Minecraft: Property, a named block-state property with its allowed values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Compares by identity; Minecraft's Property equals by class, name and values.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) { this.name = name; this.values = values; }

    public String getName() { return name; }
    public List<T> getPossibleValues() { return values; }
    public String getName(T v) { return v instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(v); }
    public Optional<T> getValue(String text) {
        for (T v : values) if (getName(v).equals(text)) return Optional.of(v);
        return Optional.empty();
    }
    @Override public String toString() { return name; }
}
