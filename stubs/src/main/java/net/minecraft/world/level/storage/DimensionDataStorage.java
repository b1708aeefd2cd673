// Stand-in for Minecraft: DimensionDataStorage, SavedData by name, loaded from and saved to <dir>/<name>.dat (gzip NBT).
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final File dir;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(File dir) { this.dir = dir; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> factory, String name) {
        SavedData d = cache.get(name);
        if (d == null) {
            File f = new File(dir, name + ".dat");
            if (f.isFile()) {
                // A read failure throws here; Minecraft logs it and falls back to the factory.
                try { d = load.apply(NbtIo.readCompressed(f).m_128469_("data")); }
                catch (IOException e) { throw new UncheckedIOException("Could not read saved data " + f, e); }
            } else d = factory.get();
            cache.put(name, d);
        }
        return (T) d;
    }

    /** Writes every dirty SavedData. */
    public void save() {
        cache.forEach((name, d) -> {
            if (!d.isDirty()) return;
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", d.m_7176_(new CompoundTag()));
            root.m_128405_("DataVersion", 3465);
            dir.mkdirs();
            // A write failure throws and skips the remaining entries; Minecraft logs it and goes
            // on.
            try { NbtIo.writeCompressed(root, new File(dir, name + ".dat")); }
            catch (IOException e) { throw new UncheckedIOException("Could not save data " + name, e); }
            d.setDirty(false);
        });
    }
}
