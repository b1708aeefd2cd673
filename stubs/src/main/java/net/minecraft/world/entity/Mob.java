// Stand-in for Minecraft: Mob (target, navigation, spawn finalisation, equipment drop chances).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
    private LivingEntity target;
    private final PathNavigation navigation = new PathNavigation(this);
    private final float[] dropChances = {2, 2, 2, 2, 2, 2};

    protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }

    /** Nothing despawns here, so every mob is already persistent. */
    public void m_21530_() {}
    public LivingEntity m_5448_() { return target; }
    public void m_6710_(LivingEntity t) { target = t; }
    public PathNavigation m_21573_() { return navigation; }
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) { return data; }
    public void m_21409_(EquipmentSlot s, float chance) { dropChances[s.ordinal()] = chance; }
    /** Unset chances (2) always drop; set ones are rolled. */
    protected float dropChance(EquipmentSlot s) { return dropChances[s.ordinal()]; }

    public void tick() {
        super.tick();
        if (m_6084_()) navigation.tick();
        if (target != null && !target.m_6084_()) target = null;
    }
}
