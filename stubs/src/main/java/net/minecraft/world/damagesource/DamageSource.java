// Stand-in for Minecraft: DamageSource (kind, causing entity, direct entity, position).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causing, direct;
    private final Vec3 pos;

    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) { this(type, direct, causing, null); }
    public DamageSource(Holder<DamageType> type, Vec3 pos) { this(type, null, null, pos); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }
    private DamageSource(Holder<DamageType> type, Entity direct, Entity causing, Vec3 pos) { this.type = type; this.direct = direct; this.causing = causing; this.pos = pos; }

    public Holder<DamageType> m_269150_() { return type; }
    public DamageType type() { return type.m_203334_(); }
    public Entity m_7639_() { return causing; }
    public Entity m_7640_() { return direct; }
    /**
     * Minecraft prints "DamageSource (msgId)"; this stub prints the message id and adds the
     * causing entity when there is one.
     */
    public String toString() { return type().msgId() + (causing != null ? " by " + causing : ""); }
}
