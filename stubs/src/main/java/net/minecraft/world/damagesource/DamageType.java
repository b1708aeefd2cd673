// Stand-in for Minecraft: DamageType (the kind of damage, by message id).
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {}
