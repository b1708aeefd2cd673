// Stand-in for Minecraft: SoundEvents fields the mod names (ids only).
package net.minecraft.sounds;

import net.minecraft.core.Holder;

/**
 * Each sound here is only an id and is not registered, unlike Minecraft's SoundEvents, which
 * registers every one in the sound registry.
 */
public final class SoundEvents {
    public static final SoundEvent f_11678_ = s("item.armor.equip_leather");
    public static final SoundEvent f_11837_ = s("entity.creeper.primed");
    public static final SoundEvent f_11928_ = s("entity.firework_rocket.blast");
    public static final SoundEvent f_11932_ = s("entity.firework_rocket.launch");
    public static final SoundEvent f_11937_ = s("block.fire.extinguish");
    public static final Holder.Reference<SoundEvent> f_12170_ = new Holder.Reference<>(s("block.note_block.bit"));
    public static final SoundEvent f_12324_ = s("entity.player.hurt_drown");
    public static final SoundEvent f_12388_ = s("entity.slime.squish");
    public static final SoundEvent f_12598_ = s("entity.zombie.ambient");

    private SoundEvents() {}

    private static SoundEvent s(String id) { return new SoundEvent("minecraft:" + id); }
}
