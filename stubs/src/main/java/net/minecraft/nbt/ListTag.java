// Stand-in for Minecraft: ListTag, an NBT list whose elements share one tag type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    byte type;

    @Override public byte getId() { return TAG_LIST; }
    public byte getElementType() { return list.isEmpty() ? type : list.get(0).getId(); }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }

    private Tag check(Tag t) {
        if (!list.isEmpty() && t.getId() != getElementType())
            throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + getElementType());
        type = t.getId();
        return t;
    }

    @Override public Tag set(int i, Tag t) { return list.set(i, check(t)); }
    @Override public void add(int i, Tag t) { list.add(i, check(t)); }
    /**
     * When the last element is removed, the stored element type stays as it was here. Minecraft
     * resets the type to end (0) once the list becomes empty.
     */
    @Override public Tag remove(int i) { return list.remove(i); }

    public CompoundTag m_128728_(int i) {
        return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public int m_128763_(int i) {
        return i >= 0 && i < size() && get(i) instanceof ValueTag v && v.id == TAG_INT ? (Integer) v.value : 0;
    }

    @Override public ListTag m_6426_() {
        ListTag copy = new ListTag();
        copy.type = type;
        for (Tag t : list) copy.list.add(t.m_6426_());
        return copy;
    }

    @Override public String m_7916_() { return toString(); }
}
