// Stand-in for Forge: a lazily resolved optional capability value.
package net.minecraftforge.common.util;

import java.util.Optional;
import java.util.function.Supplier;

public class LazyOptional<T> {
    private final Supplier<T> supplier;
    private LazyOptional(Supplier<T> supplier) { this.supplier = supplier; }
    public static <T> LazyOptional<T> of(Supplier<T> supplier) { return new LazyOptional<>(supplier); }
    /**
     * Supplier runs each call; Forge caches the first.
     */
    public Optional<T> resolve() { return Optional.ofNullable(supplier.get()); }
}
