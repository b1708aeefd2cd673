// Stand-in for Minecraft: IntegerProperty (block-state property over min..max).
package net.minecraft.world.level.block.state.properties;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class IntegerProperty extends Property<Integer> {
    protected IntegerProperty(String name, int min, int max) {
        // Lacks Minecraft's check: min >= 0, max > min.
        super(name, IntStream.rangeClosed(min, max).boxed().collect(Collectors.toList()));
    }
    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }
}
