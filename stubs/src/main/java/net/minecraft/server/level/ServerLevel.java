// Stand-in for Minecraft: ServerLevel, the server's overworld (chunk loading around players, ticking, saved data, templates).
package net.minecraft.server.level;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ChunkEvent;

/**
 * Host API: {@code new ServerLevel(server)}; {@link #tick()} once per server tick (time +1, entities tick, chunks follow players);
 * {@link #loadChunksAround(BlockPos, int)} loads chunks now (posting ChunkEvent.Load, new the first time);
 * {@link #updateChunks()} keeps exactly the chunks within {@link #VIEW_DISTANCE} of a player loaded (called by tick()); entities
 * of an unloaded chunk are kept with it and join the level again (EntityJoinLevelEvent) when it loads;
 * {@link #save()} writes the saved data to &lt;server dir&gt;/world/data/&lt;name&gt;.dat (call on stop).
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    public static final int VIEW_DISTANCE = 8;
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private final StructureTemplateManager structures = new StructureTemplateManager();
    private final Set<Long> loaded = new HashSet<>();
    public long seed;

    public ServerLevel(MinecraftServer server) {
        this.server = server;
        File dir = server == null || server.m_6237_() == null ? new File(".") : server.m_6237_();
        dataStorage = new DimensionDataStorage(new File(dir, "world/data"));
    }

    @Override public MinecraftServer m_7654_() { return server; }
    public ServerChunkCache m_7726_() { return chunkSource; }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public StructureTemplateManager m_215082_() { return structures; }
    public long m_7328_() { return seed; }
    public <T extends ParticleOptions> int m_8767_(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return 0; }

    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof ServerPlayer p && !p.m_213877_()) out.add(p);
        return out;
    }

    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity e : new ArrayList<>(entities.values())) if (!e.m_213877_()) e.tick();
        updateChunks();
    }

    public void loadChunksAround(BlockPos center, int radius) {
        int cx = center.getX() >> 4, cz = center.getZ() >> 4;
        for (int x = cx - radius; x <= cx + radius; x++) for (int z = cz - radius; z <= cz + radius; z++) loadChunk(x, z);
    }

    public void loadChunk(int cx, int cz) {
        LevelChunk c = chunk(cx, cz, true);
        if (c.loaded) return;
        c.loaded = true;
        loaded.add(c.m_7697_().m_45588_());
        boolean fresh = !c.generated;
        c.generated = true;
        MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(c, fresh));
        List<Entity> back = new ArrayList<>(c.entities);
        c.entities.clear();
        for (Entity e : back) if (!e.m_213877_() && m_7967_(e) && e.m_213877_()) removeEntity(e);
    }

    public void updateChunks() {
        Set<Long> wanted = new HashSet<>();
        List<ServerPlayer> players = m_6907_();
        for (ServerPlayer p : players) {
            int cx = p.m_20183_().getX() >> 4, cz = p.m_20183_().getZ() >> 4;
            for (int x = cx - VIEW_DISTANCE; x <= cx + VIEW_DISTANCE; x++)
                for (int z = cz - VIEW_DISTANCE; z <= cz + VIEW_DISTANCE; z++) wanted.add(ChunkPos.asLong(x, z));
        }
        Set<Long> unloaded = new HashSet<>();
        for (Iterator<Long> it = loaded.iterator(); it.hasNext(); ) {
            long k = it.next();
            if (wanted.contains(k)) continue;
            chunks.get(k).loaded = false;
            it.remove();
            unloaded.add(k);
        }
        // Entities (not players) in an unloaded chunk leave the level with it.
        if (!unloaded.isEmpty()) for (Iterator<Entity> es = entities.values().iterator(); es.hasNext(); ) {
            Entity e = es.next();
            long k = ChunkPos.m_151388_(e.m_20183_());
            if (!(e instanceof ServerPlayer) && unloaded.contains(k)) { chunks.get(k).entities.add(e); es.remove(); }
        }
        for (ServerPlayer p : players) loadChunksAround(p.m_20183_(), VIEW_DISTANCE);
    }

    public void save() { dataStorage.save(); }
}
