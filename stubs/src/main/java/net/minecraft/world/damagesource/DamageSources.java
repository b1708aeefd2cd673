// Stand-in for Minecraft: DamageSources, the factory of damage sources (Level.damageSources()).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static Holder<DamageType> t(String id) { return new Holder.Reference<>(new DamageType(id)); }
    private static final Holder<DamageType> GENERIC = t("generic"), MAGIC = t("magic"), ON_FIRE = t("onFire"),
            EXPLOSION = t("explosion"), PLAYER = t("player");

    public DamageSource generic() { return new DamageSource(GENERIC); }
    public DamageSource m_269425_() { return new DamageSource(MAGIC); }
    public DamageSource onFire() { return new DamageSource(ON_FIRE); }
    /**
     * Always plain explosion here; Minecraft uses the player-explosion type when both entities are
     * given.
     */
    public DamageSource m_269036_(Entity direct, Entity causing) { return new DamageSource(EXPLOSION, direct, causing); }
    public DamageSource playerAttack(Player p) { return new DamageSource(PLAYER, p, p); }
}
