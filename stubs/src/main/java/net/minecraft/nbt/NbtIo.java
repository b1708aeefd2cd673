// Stand-in for Minecraft: NbtIo, reading and writing the gzip binary NBT format (named root compound).
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static CompoundTag m_128939_(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        if (data.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        data.readUTF();
        return (CompoundTag) read(data, Tag.TAG_COMPOUND);
    }

    public static CompoundTag readCompressed(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) { return m_128939_(in); }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        data.writeByte(Tag.TAG_COMPOUND);
        data.writeUTF("");
        write(data, tag);
        data.close();
    }

    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        writeCompressed(tag, new FileOutputStream(file));
    }

    /**
     * Recurses with no depth limit. Minecraft's reader throws once compound or list nesting goes
     * past depth 512.
     */
    private static Tag read(DataInput in, byte id) throws IOException {
        switch (id) {
            case Tag.TAG_BYTE: return new ValueTag(id, in.readByte());
            case Tag.TAG_INT: return new ValueTag(id, in.readInt());
            case Tag.TAG_LONG: return new ValueTag(id, in.readLong());
            case Tag.TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case Tag.TAG_LIST: {
                byte type = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                list.type = type;
                for (int i = 0; i < n; i++) list.add(read(in, type));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    c.tags.put(key, read(in, t));
                }
                return c;
            }
            case Tag.TAG_INT_ARRAY: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new ValueTag(id, a); }
            case Tag.TAG_LONG_ARRAY: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new ValueTag(id, a); }
            // Ids 2, 5, 6 and 7 (short, float, double and byte array) also end up here and throw,
            // although Minecraft reads them. Minecraft throws only for ids that have no tag type.
            default: throw new IOException("Invalid tag id " + id);
        }
    }

    private static void write(DataOutput out, Tag tag) throws IOException {
        Object v = tag instanceof ValueTag t ? t.value : null;
        switch (tag.getId()) {
            case Tag.TAG_BYTE -> out.writeByte((Byte) v);
            case Tag.TAG_INT -> out.writeInt((Integer) v);
            case Tag.TAG_LONG -> out.writeLong((Long) v);
            case Tag.TAG_STRING -> out.writeUTF(tag.m_7916_());
            case Tag.TAG_LIST -> {
                ListTag l = (ListTag) tag;
                out.writeByte(l.getElementType());
                out.writeInt(l.size());
                for (Tag t : l) write(out, t);
            }
            case Tag.TAG_COMPOUND -> {
                for (var e : ((CompoundTag) tag).tags.entrySet()) {
                    out.writeByte(e.getValue().getId());
                    out.writeUTF(e.getKey());
                    write(out, e.getValue());
                }
                out.writeByte(Tag.TAG_END);
            }
            case Tag.TAG_INT_ARRAY -> { int[] a = (int[]) v; out.writeInt(a.length); for (int x : a) out.writeInt(x); }
            case Tag.TAG_LONG_ARRAY -> { long[] a = (long[]) v; out.writeInt(a.length); for (long x : a) out.writeLong(x); }
            default -> throw new IOException("Invalid tag id " + tag.getId());
        }
    }
}
