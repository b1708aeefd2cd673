// Stand-in for Minecraft: MobEffects, the vanilla effects the mod names, registered under their vanilla ids.
package net.minecraft.world.effect;

import net.minecraftforge.registries.ForgeRegistries;

public class MobEffects {
    public static final MobEffect f_19597_ = reg("slowness");
    public static final MobEffect f_19604_ = reg("nausea");
    public static final MobEffect f_19613_ = reg("weakness");
    /** Poison: LivingEntity.tick deals 1 magic damage every 25 >> amplifier ticks while health > 1. */
    public static final MobEffect f_19614_ = reg("poison");

    private static MobEffect reg(String id) { return ForgeRegistries.MOB_EFFECTS.register("minecraft:" + id, new MobEffect()); }
}
