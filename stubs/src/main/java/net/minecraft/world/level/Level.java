// Stand-in for Minecraft: Level, the one flat overworld: computed terrain plus changed blocks per chunk, block entities, entities, time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * Terrain: bedrock y=-64, stone -63..59, dirt 60..62, grass_block 63; air above (surface 64). Build height -64..319.
 * Blocks can be read and set anywhere; chunk "loaded" state (isLoaded, getChunkNow) is kept by ServerLevel.
 */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.create(Registries.DIMENSION, new ResourceLocation("overworld"));
    private static final BlockState AIR = Blocks.f_50016_.m_49966_(), BEDROCK = Blocks.BEDROCK.m_49966_(), STONE = Blocks.STONE.m_49966_(),
            DIRT = Blocks.f_50493_.m_49966_(), GRASS = Blocks.GRASS_BLOCK.m_49966_();
    public final RandomSource f_46441_ = new RandomSource();
    protected long gameTime, dayTime;
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    public final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private DamageSources damageSources;

    public ResourceKey<Level> m_46472_() { return f_46428_; }
    public boolean m_5776_() { return false; }
    public RandomSource m_213780_() { return f_46441_; }
    public MinecraftServer m_7654_() { return null; }
    public long m_46467_() { return gameTime; }
    public long m_46468_() { return dayTime; }
    public void setDayTime(long t) { dayTime = t; }
    public void setGameTime(long t) { gameTime = t; }
    public BlockPos m_220360_() { return new BlockPos(0, 64, 0); }
    public DamageSources m_269111_() { return damageSources == null ? damageSources = new DamageSources() : damageSources; }
    /**
     * This is always NORMAL, whatever the position or time. Minecraft instead works out local
     * difficulty from play time and moon phase.
     */
    public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(Difficulty.NORMAL); }
    public <T> HolderLookup<T> m_246945_(ResourceKey<? extends net.minecraft.core.Registry<? extends T>> registry) { return new HolderLookup<T>() {}; }

    // ---- chunks and blocks
    public LevelChunk chunk(int cx, int cz, boolean create) {
        long k = ChunkPos.asLong(cx, cz);
        LevelChunk c = chunks.get(k);
        if (c == null && create) chunks.put(k, c = new LevelChunk(this, new ChunkPos(cx, cz)));
        return c;
    }
    public boolean m_46749_(BlockPos pos) { LevelChunk c = chunk(pos.getX() >> 4, pos.getZ() >> 4, false); return c != null && c.loaded; }
    public boolean m_46805_(BlockPos pos) { return m_46749_(pos); }

    public static BlockState terrain(int y) {
        return y < -64 || y > 63 ? AIR : y == -64 ? BEDROCK : y < 60 ? STONE : y < 63 ? DIRT : GRASS;
    }
    public BlockState state(int x, int y, int z) {
        LevelChunk c = chunk(x >> 4, z >> 4, false);
        BlockState s = c == null ? null : c.changed.get(BlockPos.asLong(x, y, z));
        return s != null ? s : terrain(y);
    }
    public BlockState m_8055_(BlockPos pos) { return state(pos.getX(), pos.getY(), pos.getZ()); }
    public BlockEntity m_7702_(BlockPos pos) {
        LevelChunk c = chunk(pos.getX() >> 4, pos.getZ() >> 4, false);
        return c == null ? null : c.blockEntities.get(pos.m_121878_());
    }

    /**
     * The flags argument is ignored, so no neighbour updates, shape updates or client syncing
     * happen, unlike Minecraft, where flags such as 1 and 2 trigger them.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        int x = pos.getX(), y = pos.getY(), z = pos.getZ();
        if (y < m_141937_() || y >= m_151558_()) return false;
        BlockState old = state(x, y, z);
        if (old == state) return false;
        LevelChunk c = chunk(x >> 4, z >> 4, true);
        long k = BlockPos.asLong(x, y, z);
        if (state == terrain(y)) c.changed.remove(k); else c.changed.put(k, state);
        int col = (x & 15) + (z & 15) * 16;
        c.topChanged[col] = Math.max(c.topChanged[col], y);
        BlockEntity be = c.blockEntities.get(k);
        if (be != null && (old.m_60734_() != state.m_60734_() || !state.m_155947_())) { c.blockEntities.remove(k); be = null; }
        if (be != null) be.setBlockState(state);
        else if (state.m_155947_()) setBlockEntity(state.m_60734_().newBlockEntity(pos, state));
        return true;
    }
    /** Installs a block entity at its position (replacing any there). */
    public void setBlockEntity(BlockEntity be) {
        if (be == null) return;
        BlockPos p = be.getBlockPos();
        be.setLevel(this);
        chunk(p.getX() >> 4, p.getZ() >> 4, true).blockEntities.put(p.m_121878_(), be);
    }
    /**
     * The moving flag is ignored here.
     */
    public boolean m_7471_(BlockPos pos, boolean moving) { var f = m_6425_(pos);
        return m_7731_(pos, f.m_76178_() ? AIR : (f.isWater() ? Blocks.f_49990_ : Blocks.f_49991_).m_49966_(), 3);
    }
    /**
     * This does nothing here, while in Minecraft it sends the block change to clients.
     */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public int m_6924_(Heightmap.Types type, int x, int z) {
        LevelChunk c = chunk(x >> 4, z >> 4, false);
        for (int y = Math.max(63, c == null ? 63 : Math.min(m_151558_() - 1, c.topChanged[(x & 15) + (z & 15) * 16])); y >= m_141937_(); y--)
            if (type.counts(state(x, y, z))) return y + 1;
        return m_141937_();
    }
    public boolean m_45527_(BlockPos pos) { return pos.getY() >= m_6924_(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()); }

    /** Ray march through the block grid (every colliding block counts as a full cube). */
    public BlockHitResult m_45547_(ClipContext c) {
        // The ClipContext block and fluid modes are not read. Fluids are never hit, and
        // outline-only blocks such as torches are passed through, unlike in Minecraft.
        Vec3 a = c.from, b = c.to;
        double dx = b.f_82479_ - a.f_82479_, dy = b.f_82480_ - a.f_82480_, dz = b.f_82481_ - a.f_82481_;
        int x = (int) Math.floor(a.f_82479_), y = (int) Math.floor(a.f_82480_), z = (int) Math.floor(a.f_82481_);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / dx), tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / dy), tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / dz);
        double tx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? x + 1 - a.f_82479_ : a.f_82479_ - x) * tdx;
        double ty = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? y + 1 - a.f_82480_ : a.f_82480_ - y) * tdy;
        double tz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? z + 1 - a.f_82481_ : a.f_82481_ - z) * tdz;
        double t = 0;
        Direction face = null;
        while (t <= 1) {
            BlockState s = state(x, y, z);
            if (!s.m_60734_().props.noCollision) return new BlockHitResult(a.m_82520_(dx * t, dy * t, dz * t), face == null ? Direction.UP : face, new BlockPos(x, y, z), face == null);
            if (tx <= ty && tx <= tz) { t = tx; tx += tdx; x += sx; face = sx > 0 ? Direction.WEST : Direction.EAST; }
            else if (ty <= tz) { t = ty; ty += tdy; y += sy; face = sy > 0 ? Direction.DOWN : Direction.UP; }
            else { t = tz; tz += tdz; z += sz; face = sz > 0 ? Direction.NORTH : Direction.SOUTH; }
        }
        return BlockHitResult.miss(b, face == null ? Direction.UP : face, BlockPos.m_274446_(b));
    }

    // ---- entities
    public boolean m_7967_(Entity e) {
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this))) return false;
        entities.put(e.m_20148_(), e);
        return true;
    }
    public void removeEntity(Entity e) { entities.remove(e.m_20148_(), e); }
    public Entity m_8791_(UUID id) { return entities.get(id); }

    /**
     * An entity matches only when its position lies inside the box. Minecraft tests whether the
     * entity's bounding box overlaps the box, so entities straddling the edge give different
     * results.
     */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (e != except && !e.m_213877_() && box.m_82390_(e.m_20182_()) && (filter == null || filter.test(e))) out.add(e);
        return out;
    }
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (type.isInstance(e) && !e.m_213877_() && box.m_82390_(e.m_20182_()) && (filter == null || filter.test(type.cast(e)))) out.add(type.cast(e));
        return out;
    }

    // ---- explosions, sounds
    public Explosion m_254877_(Entity source, DamageSource damage, ExplosionDamageCalculator calc, double x, double y, double z,
                               float radius, boolean fire, ExplosionInteraction interaction) {
        // The damage calculator argument is ignored here.
        Explosion e = new Explosion(this, source, damage, x, y, z, radius, fire, interaction);
        e.explode();
        return e;
    }
    /**
     * This plays nothing here.
     */
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /**
     * Only NONE and BLOCK exist here, while Minecraft also has MOB and TNT.
     */
    public enum ExplosionInteraction { NONE, BLOCK }
}
