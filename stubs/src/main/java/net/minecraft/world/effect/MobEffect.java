// Stand-in for Minecraft: MobEffect (an effect type; id = ForgeRegistries.MOB_EFFECTS key).
package net.minecraft.world.effect;

import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    public MobEffect() {}

    public String toString() { return String.valueOf(ForgeRegistries.MOB_EFFECTS.getKey(this)); }
}
