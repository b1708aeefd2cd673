// Stand-in for Minecraft: Entity (uuid, position, rotation, tags, Forge persistent data, fire ticks, removal).
package net.minecraft.world.entity;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    protected final EntityType<?> type;
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    protected double x, y, z;
    protected float yRot, xRot;
    public int f_19797_;
    private final Set<String> tags = new LinkedHashSet<>();
    private CompoundTag persistentData;
    private boolean removed, invulnerable;
    protected int remainingFireTicks;

    public Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public UUID m_20148_() { return uuid; }
    public void setUUID(UUID id) { uuid = id; }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); }
    public int m_146904_() { return (int) Math.floor(y); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); this.yRot = yRot; this.xRot = xRot; }
    public double m_20238_(Vec3 v) { double a = x - v.f_82479_, b = y - v.f_82480_, c = z - v.f_82481_; return a * a + b * b + c * c; }
    public double m_20280_(Entity e) { return m_20238_(e.m_20182_()); }
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }
    /**
     * Zero unless a subclass overrides it, so eye position is the feet position here; Minecraft
     * takes eye height from the entity's size.
     */
    protected double eyeHeight() { return 0; }
    public Vec3 m_146892_() { return new Vec3(x, y + eyeHeight(), z); }
    public Vec3 m_20154_() {
        double p = Math.toRadians(xRot), w = Math.toRadians(yRot);
        return new Vec3(-Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }
    public Direction m_6350_() { return Direction.m_122407_((int) Math.floor(yRot / 90.0 + 0.5) & 3); }

    public Set<String> m_19880_() { return tags; }
    public boolean m_20049_(String t) { return tags.size() < 1024 && tags.add(t); }
    public boolean m_20137_(String t) { return tags.remove(t); }
    public void m_20331_(boolean b) { invulnerable = b; }
    public boolean isInvulnerable() { return invulnerable; }
    /** Forge's per-entity data; a player's "PlayerPersisted" sub-compound survives respawn (PlayerList.respawn). */
    public CompoundTag getPersistentData() { return persistentData == null ? persistentData = new CompoundTag() : persistentData; }

    public boolean m_6084_() { return !removed; }
    public boolean m_213877_() { return removed; }
    public void m_146870_() { if (removed) return; removed = true; if (level != null) level.removeEntity(this); }
    public void unsetRemoved() { removed = false; }
    public boolean m_5833_() { return false; }
    public boolean m_6060_() { return remainingFireTicks > 0; }
    public boolean m_6469_(DamageSource source, float amount) { return false; }
    public DamageSources m_269291_() { return level.m_269111_(); }
    public MinecraftServer m_20194_() { return level.m_7654_(); }
    public void m_213846_(Component c) {}
    /** Called by the level each tick. */
    public void tick() {
        f_19797_++;
        // Burning only counts down in this stub: it deals no fire damage and water never puts it
        // out, unlike Minecraft's base tick.
        if (remainingFireTicks > 0) remainingFireTicks--;
        // Standing in fire sets the entity alight for 8 seconds.
        if (level != null && level.m_8055_(m_20183_()).m_204336_(net.minecraft.tags.BlockTags.f_13076_)) remainingFireTicks = Math.max(remainingFireTicks, 160);
    }
    public String toString() { return getClass().getSimpleName() + "[" + type + " " + uuid + " @ " + (int) Math.floor(x) + " " + (int) Math.floor(y) + " " + (int) Math.floor(z) + "]"; }
}
