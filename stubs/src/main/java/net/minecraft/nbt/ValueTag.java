// Stand-in for Minecraft: the numeric and array NBT tags (byte, int, long, int/long arrays).
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.Objects;

public final class ValueTag implements Tag {
    final byte id;
    final Object value; // Number for numeric ids, int[]/long[] for arrays

    public ValueTag(byte id, Object value) { this.id = id; this.value = value; }

    @Override public byte getId() { return id; }

    public Number number() { return value instanceof Number n ? n : 0; }

    @Override public Tag m_6426_() {
        Object v = value instanceof int[] i ? i.clone() : value instanceof long[] l ? l.clone() : value;
        return new ValueTag(id, v);
    }

    @Override public String m_7916_() { return toString(); }

    @Override public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_LONG -> value + "L";
            // Arrays print as [1, 2] here. Minecraft prints [I;1,2] for int arrays and [L;1L,2L]
            // for long arrays.
            case TAG_INT_ARRAY -> Arrays.toString((int[]) value);
            case TAG_LONG_ARRAY -> Arrays.toString((long[]) value);
            default -> String.valueOf(value);
        };
    }

    @Override public boolean equals(Object o) {
        return o instanceof ValueTag t && t.id == id && Objects.deepEquals(t.value, value);
    }

    @Override public int hashCode() { return Arrays.deepHashCode(new Object[]{value}) + id; }
}
